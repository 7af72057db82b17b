/*
 * Serializes an FfiRecommendation as action, minutes, then label. The UInt sits between two
 * length-prefixed strings, so read depends on the exact field order that write uses.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiRecommendation: FfiConverterRustBuffer<FfiRecommendation> {
    override fun read(buf: ByteBuffer): FfiRecommendation {
        return FfiRecommendation(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Each string is bounded at 4 bytes plus 3 per char, so even an empty label reserves 4 bytes.
     */
    override fun allocationSize(value: FfiRecommendation) = (
            FfiConverterString.allocationSize(value.action) +
            FfiConverterUInt.allocationSize(value.minutes) +
            FfiConverterString.allocationSize(value.label)
    )

    override fun write(value: FfiRecommendation, buf: ByteBuffer) {
        FfiConverterString.write(value.action, buf)
        FfiConverterUInt.write(value.minutes, buf)
        FfiConverterString.write(value.label, buf)
    }
}
