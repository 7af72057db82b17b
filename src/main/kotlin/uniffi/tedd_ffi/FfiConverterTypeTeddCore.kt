/*
 * Carries TeddCore as a 64-bit handle. lower clones the object's handle, lift wraps a handle in a
 * new TeddCore, and read and write move it as a Long.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTeddCore: FfiConverter<TeddCore, Long> {

    override fun lower(value: TeddCore): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): TeddCore {
        return TeddCore(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: TeddCore) = 8UL

    override fun write(value: TeddCore, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
