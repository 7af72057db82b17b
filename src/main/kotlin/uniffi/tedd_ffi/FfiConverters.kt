/*
 * Moves Kotlin values to and from the native side: the scalar converters map unsigned and boolean
 * values to signed types of the same width, while lists and the error type are serialized into a
 * RustBuffer. lowerIntoRustBuffer sizes the buffer with allocationSize, fills it with write and
 * records the bytes used, and liftFromRustBuffer reads with read, requires every byte consumed,
 * then frees the buffer. Sequence converters wrap an element converter and call it once per item.
 */
package uniffi.tedd_ffi

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Passage d'une valeur Kotlin à sa forme native et retour. Les types composés voyagent dans un
 * [RustBuffer], sérialisés en big-endian (longueurs et comptes sur 4 octets).
 */
public interface FfiConverter<KotlinType, FfiType> {
    public fun lift(value: FfiType): KotlinType
    public fun lower(value: KotlinType): FfiType
    public fun read(buf: ByteBuffer): KotlinType
    /** Borne haute de la taille écrite par [write]. */
    public fun allocationSize(value: KotlinType): ULong
    public fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * Write must never exceed allocationSize, since the buffer is allocated from it; len comes
     * from the position after writing, so it can be below capacity. On any throw the buffer is
     * freed before rethrowing; on success the caller owns it.
     */
    public fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, bbuf)
            rbuf.len = bbuf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * The finally frees rbuf whether read succeeds or throws, so rbuf must not be used after this
     * call.
     */
    public fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            // Leftover bytes throw, so read has to consume exactly what write produced.
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

/** Les types qui passent toujours par un [RustBuffer]. */
public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType = liftFromRustBuffer(value)
    override fun lower(value: KotlinType): RustBuffer.ByValue = lowerIntoRustBuffer(value)
}

public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Bits are reinterpreted, not checked: -1L lifts to ULong.MAX_VALUE and lowers back to -1L.
     */
    override fun lift(value: Long): ULong = value.toULong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    override fun lower(value: ULong): Long = value.toLong()
    override fun allocationSize(value: ULong): ULong = 8UL
    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt = value.toUInt()
    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())
    override fun lower(value: UInt): Int = value.toInt()
    override fun allocationSize(value: UInt): ULong = 4UL
    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

public object FfiConverterUByte : FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun read(buf: ByteBuffer): UByte = lift(buf.get())
    override fun lower(value: UByte): Byte = value.toByte()
    override fun allocationSize(value: UByte): ULong = 1UL
    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}

public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte reads as true, e.g. 2 lifts to true, while lower only ever produces 1 or 0.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun allocationSize(value: Boolean): ULong = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/** Une séquence : son compte sur 4 octets, puis chaque élément avec [item]. */
public open class FfiConverterSequence<T>(private val item: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * The count is read as a signed 4-byte Int before the elements, matching write.
     */
    override fun read(buf: ByteBuffer): List<T> {
        val len = buf.getInt()
        return List(len) { item.read(buf) }
    }

    /**
     * For three UInt values this gives 4 + 3 × 4 = 16 bytes.
     */
    override fun allocationSize(value: List<T>): ULong =
        4UL + value.fold(0UL) { acc, v -> acc + item.allocationSize(v) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { item.write(it, buf) }
    }
}

public object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceUInt : FfiConverterSequence<UInt>(FfiConverterUInt)
public object FfiConverterSequenceTypeFfiReaction : FfiConverterSequence<FfiReaction>(FfiConverterTypeFfiReaction)

/** L'erreur du noyau : numéro de variante (1) puis message. */
public object FfiConverterTypeTeddFfiError : FfiConverterRustBuffer<TeddFfiException> {
    override fun read(buf: ByteBuffer): TeddFfiException {
        // The variant number is read and discarded, so every variant becomes a TeddFfiException
        // carrying the next string.
        buf.getInt()
        return TeddFfiException(FfiConverterString.read(buf))
    }

    /**
     * A null message is sized and written as the empty string, so null comes back as "".
     */
    override fun allocationSize(value: TeddFfiException): ULong =
        4UL + FfiConverterString.allocationSize(value.message ?: "")

    override fun write(value: TeddFfiException, buf: ByteBuffer) {
        buf.putInt(1)
        FfiConverterString.write(value.message ?: "", buf)
    }
}
