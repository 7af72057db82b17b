/*
 * Serializes an FfiReaction as kind, then message, then offset. read and write must keep this
 * field order, or every later field is misread.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiReaction: FfiConverterRustBuffer<FfiReaction> {
    override fun read(buf: ByteBuffer): FfiReaction {
        return FfiReaction(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * Each string is bounded at 4 length bytes plus 3 per char, so a kind of "ok" reserves at most
     * 10 bytes.
     */
    override fun allocationSize(value: FfiReaction) = (
            FfiConverterString.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.message) +
            FfiConverterULong.allocationSize(value.offset)
    )

    override fun write(value: FfiReaction, buf: ByteBuffer) {
        FfiConverterString.write(value.kind, buf)
        FfiConverterString.write(value.message, buf)
        FfiConverterULong.write(value.offset, buf)
    }
}
