package uniffi.tedd_ffi

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue) = try {
        // The bytes are copied into a Kotlin array before the finally frees the Rust buffer, so
        // the returned string never points into freed memory.
        val byteArr = ByteArray(value.len.toInt())
        value.asByteBuffer()!!.get(byteArr)
        byteArr.toString(Charsets.UTF_8)
    } finally {
        RustBuffer.free(value)
    }

    override fun read(buf: ByteBuffer): String {
        // The 4-byte length prefix written by write tells how many UTF-8 bytes follow.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().run {
            // REPORT makes encode throw on a lone surrogate instead of silently replacing it.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    override fun allocationSize(value: String): ULong {
        // Upper bound: 4 bytes for the length, at most 3 UTF-8 bytes per UTF-16 char.
        val sizeForLength = 4UL
        // Example: "€" is 1 char but 3 UTF-8 bytes, so the bound is 4 + 3 = 7.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
