/*
 * Turns EventTransport values into 64-bit handles and back. read and write only move that handle
 * through a buffer, so they follow the same rules as lower and lift.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeEventTransport: FfiConverter<EventTransport, Long> {
    internal val handleMap = UniffiHandleMap<EventTransport>()


    override fun lower(value: EventTransport): Long {
        if (value is EventTransportImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): EventTransport {
        // Even handles belong to Rust-side objects, odd ones to the local handle map.
        if((value and 1L) == 0L) {
            return EventTransportImpl(UniffiWithHandle, value)
        } else {
            // This uses remove rather than a lookup, so the map entry is dropped as soon as its
            // handle is lifted.
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: EventTransport) = 8UL

    override fun write(value: EventTransport, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
