/*
 * Serializes an FfiSyncReport as two UInt counters followed by two ULong offsets. No field carries
 * a length prefix, so field order alone decides where each value sits in the buffer.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiSyncReport: FfiConverterRustBuffer<FfiSyncReport> {
    override fun read(buf: ByteBuffer): FfiSyncReport {
        return FfiSyncReport(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: FfiSyncReport) = (
            FfiConverterUInt.allocationSize(value.pushed) +
            FfiConverterUInt.allocationSize(value.pulled) +
            FfiConverterULong.allocationSize(value.pushedLocalOffset) +
            FfiConverterULong.allocationSize(value.lastGlobalOffset)
    )

    /**
     * Write order must match the argument order that read passes to FfiSyncReport: pushed, pulled,
     * pushedLocalOffset, then lastGlobalOffset.
     */
    override fun write(value: FfiSyncReport, buf: ByteBuffer) {
        FfiConverterUInt.write(value.pushed, buf)
        FfiConverterUInt.write(value.pulled, buf)
        FfiConverterULong.write(value.pushedLocalOffset, buf)
        FfiConverterULong.write(value.lastGlobalOffset, buf)
    }
}
