package uniffi.tedd_ffi

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Tampon d'octets possédé par la bibliothèque native : `{capacity, len, data}`. Seule la
 * bibliothèque l'alloue et le libère ; le côté Kotlin y lit et y écrit.
 */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    @JvmField public var capacity: Long = 0
    @JvmField public var len: Long = 0
    @JvmField public var data: Pointer? = null

    public class ByValue : RustBuffer(), Structure.ByValue

    /** Recopie les trois champs d'un autre tampon (retour d'un rappel). */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /** Vue big-endian sur les `len` premiers octets ; null sans données. */
    public fun asByteBuffer(): ByteBuffer? =
        data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }

    internal companion object {
        fun alloc(size: ULong = 0UL): ByValue = uniffiRustCall { status ->
            UniffiLib.ffi_tedd_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.ffi_tedd_ffi_rustbuffer_free(buf, status)
        }
    }
}

/** Statut d'un appel natif : 0 = succès, 1 = erreur déclarée, 2 = erreur inattendue. */
@Structure.FieldOrder("code", "error_buf")
public open class UniffiRustCallStatus : Structure() {
    @JvmField public var code: Byte = 0
    @JvmField public var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    public fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS
    public fun isError(): Boolean = code == UNIFFI_CALL_ERROR
    public fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR

    internal companion object {
        const val UNIFFI_CALL_SUCCESS: Byte = 0
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}

/** Erreur interne des bindings (poignée invalide, échec inattendu côté natif). */
public class InternalException(message: String) : kotlin.Exception(message)

/** Transforme le tampon d'erreur d'un statut en exception. */
public interface UniffiRustCallStatusErrorHandler<E> {
    public fun lift(error_buf: RustBuffer.ByValue): E
}

/** Pour les appels qui ne déclarent aucune erreur : un statut « erreur » est une faute interne. */
public object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    when {
        status.isSuccess() -> return
        status.isError() -> throw errorHandler.lift(status.error_buf)
        status.isPanic() ->
            if (status.error_buf.len > 0) throw InternalException(FfiConverterString.lift(status.error_buf))
            else throw InternalException("Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** Appel natif qui peut échouer avec une erreur déclarée, levée par [errorHandler]. */
internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

/** Appel natif sans erreur déclarée. */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/** Marqueur du constructeur des objets sans contrepartie native. */
public object NoHandle

/** Libère les ressources natives d'un objet devenu inaccessible (java.lang.ref.Cleaner). */
public interface UniffiCleaner {
    public interface Cleanable {
        public fun clean()
    }

    public fun register(value: Any, cleanUpTask: Runnable): Cleanable

    public companion object {
        public fun create(): UniffiCleaner = JavaLangRefCleaner()
    }
}

private class JavaLangRefCleaner : UniffiCleaner {
    private val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/**
 * Objets Kotlin prêtés au natif sous une poignée impaire (les poignées natives sont paires).
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1L)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(2L)
        map[handle] = obj
        return handle
    }

    fun clone(handle: Long): Long = insert(get(handle))

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

// Les rappels que le natif invoque sur un transport Kotlin.
public interface UniffiCallbackInterfaceFree : Callback {
    public fun callback(handle: Long)
}

public interface UniffiCallbackInterfaceClone : Callback {
    public fun callback(handle: Long): Long
}

public interface UniffiCallbackInterfaceEventTransportMethod0 : Callback {
    public fun callback(uniffiHandle: Long, envelopes: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}

public interface UniffiCallbackInterfaceEventTransportMethod1 : Callback {
    public fun callback(uniffiHandle: Long, after: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
