/*
 * Serializes FfiReactions as the reaction sequence followed by the cursor, handing each field to
 * its own converter.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFfiReactions: FfiConverterRustBuffer<FfiReactions> {
    override fun read(buf: ByteBuffer): FfiReactions {
        return FfiReactions(
            FfiConverterSequenceTypeFfiReaction.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: FfiReactions) = (
            FfiConverterSequenceTypeFfiReaction.allocationSize(value.reactions) +
            FfiConverterULong.allocationSize(value.cursor)
    )

    override fun write(value: FfiReactions, buf: ByteBuffer) {
        // The sequence is written first, so the cursor is read only after every reaction has been
        // consumed.
        FfiConverterSequenceTypeFfiReaction.write(value.reactions, buf)
        FfiConverterULong.write(value.cursor, buf)
    }
}
