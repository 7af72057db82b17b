/*
 * Wraps a native event-transport handle and forwards publish and fetchAfter to native functions,
 * converting string lists on the way in and out. A call counter keeps the handle alive: each call
 * holds one count while it runs, and destroy gives up the owner's count once. The native free then
 * runs when the count reaches zero, either inside destroy or at the end of the last call still in
 * flight. The free action is registered with UniffiLib.CLEANER at construction.
 */
package uniffi.tedd_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class EventTransportImpl :
    Disposable,
    AutoCloseable,
    EventTransport {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * The counter starts at 1 for the owner, and 0 means the handle has been freed. For example,
     * if destroy runs during one active call, it takes the count from 2 to 1, and the call's
     * finally block then takes it from 1 to 0 and cleans.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Creates an object without a native counterpart; nothing is freed for it.
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    override fun destroy() {
        // compareAndSet turns any repeat destroy or close into a no-op, so the owner's count is
        // dropped only once.
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiCloneHandle, never the stored handle
            // itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_tedd_ffi_fn_free_eventtransport(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Throws for NoHandle objects, whose handle is 0. Otherwise it asks native code for a clone
     * and raises through UniffiNullRustCallStatusErrorHandler if the status reports a failure.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_tedd_ffi_fn_clone_eventtransport(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    @Throws(TeddFfiException::class)
    override fun publish(envelopes: List<String>): List<String> {
        // The returned buffer is lifted only after callWithHandle returns and the count is
        // released. A TeddFfiException raised by the status check propagates to the caller.
        return FfiConverterSequenceString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_tedd_ffi_fn_method_eventtransport_publish(
                    it, FfiConverterSequenceString.lower(envelopes), status)
                uniffiCheckCallStatus(TeddFfiException.ErrorHandler, status)
                result
            }
        )
    }

    @Throws(TeddFfiException::class)
    override fun fetchAfter(after: ULong): List<String> {
        return FfiConverterSequenceString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                // The ULong cursor is lowered with FfiConverterULong, and the call then follows
                // the same pattern as publish.
                val result = UniffiLib.uniffi_tedd_ffi_fn_method_eventtransport_fetch_after(
                    it, FfiConverterULong.lower(after), status)
                uniffiCheckCallStatus(TeddFfiException.ErrorHandler, status)
                result
            }
        )
    }

    companion object
}
