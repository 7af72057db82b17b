/*
 * Wraps a native object handle so Kotlin code can call its methods and have it freed once.
 * callCounter is a reference count that starts at 1 for the owner. Each method call raises it in
 * callWithHandle, passes a cloned handle to the native function, and lowers it afterwards, while
 * destroy or close drops the owner's share. Whichever decrement reaches zero runs the registered
 * clean action, which frees the native object, so a destroy that happens during a call waits until
 * that call returns. FfiConverter objects lower the arguments and lift the results, and instances
 * come from the companion's open function or, with no native backing, from the NoHandle
 * constructor.
 */
package uniffi.tedd_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * UNIFFI: class TeddCore, a Kotlin wrapper around a Rust-side object handle.
 */
public open class TeddCore : Disposable, AutoCloseable, TeddCoreInterface
{

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Only the handle goes into the clean action, so the action never holds a reference to
        // this wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     *
     * **WARNING: Any object instantiated with this constructor cannot be passed to an actual Rust-backed object.**
     * Any attempt to do so will lead to an `InternalException`.
     */
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: uniffiCloneHandle rejects it, and the clean action
        // returns without freeing anything.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // A count of 1 is the owner's reference, and each higher unit is a call in progress. Zero
    // means the object has been cleaned, and callWithHandle refuses to start a call.
    private val callCounter = AtomicLong(1)

    // True as soon as destroy has run, even while earlier calls still hold the handle.
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // compareAndSet lets only the first caller decrement. If a call is running (count 2), destroy
    // leaves 1, and the clean happens in that call's finally block.
    public override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // destroy itself already stops a second decrement, so repeated or concurrent close calls drop
    // the owner's count only once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Increment the call counter so the handle stays alive for the duration of the call.
        do {
            // The loop rereads and retries whenever another thread changes the count between get
            // and compareAndSet. Example: open leaves 1, a call raises it to 2, destroy lowers it
            // to 1, and the call's finally block lowers it to 0 and cleans.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stopping at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a freshly cloned handle, not the stored one. The finally block
            // lowers the count even if the block throws.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // The handle is captured at construction, so a NoHandle instance arrives here with 0.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, nothing to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_tedd_ffi_fn_free_teddcore(handle, status)
            }
        }
    }

    // The clone is requested through a native call. A fake object throws InternalException here,
    // so any method called on it fails before the native method runs.
    public fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_tedd_ffi_fn_clone_teddcore(handle, status)
        }
    }

    // Every method below has the same shape: lower the arguments, call the native method inside
    // callWithHandle with the cloned handle as it, and lift the result into a Kotlin type.
    override fun `agentKnownStates`(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_agent_known_states(
        it, _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `appendEvent`(`userId`: kotlin.String, `eventJson`: kotlin.String): kotlin.String {
        return FfiConverterString.lift(
    callWithHandle {
    // uniffiRustCallWithError turns an error status from the native side into a TeddFfiException.
    // The plain uniffiRustCall used by other methods takes no such error type.
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_append_event(
        it, FfiConverterString.lower(`userId`),FfiConverterString.lower(`eventJson`), _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `appendReplica`(`envelopeJson`: kotlin.String): kotlin.String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_append_replica(
        it, FfiConverterString.lower(`envelopeJson`), _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `catchUp`(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_catch_up(
        it, _status)
}
    }
    )
    }
    
    override fun `coreVersion`(): kotlin.String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_core_version(
        it, _status)
}
    }
    )
    }
    
    override fun `eventCount`(): kotlin.ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_event_count(
        it, _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `eventsAfter`(`after`: kotlin.ULong): List<kotlin.String> {
        return FfiConverterSequenceString.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_events_after(
        it, FfiConverterULong.lower(`after`), _status)
}
    }
    )
    }
    
    override fun `leitnerIntervals`(): List<kotlin.UInt> {
        return FfiConverterSequenceUInt.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_leitner_intervals(
        it, _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `reactionsSince`(`cursor`: kotlin.ULong): FfiReactions {
        return FfiConverterTypeFfiReactions.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_reactions_since(
        it, FfiConverterULong.lower(`cursor`), _status)
}
    }
    )
    }
    
    // focusStreak is a UByte, so it can only hold 0 to 255 before it is lowered.
    override fun `recommendation`(`timeOfDay`: kotlin.String, `fatigue`: kotlin.String, `focusStreak`: kotlin.UByte, `physicalReady`: kotlin.Boolean): FfiRecommendation {
        return FfiConverterTypeFfiRecommendation.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_recommendation(
        it, FfiConverterString.lower(`timeOfDay`),FfiConverterString.lower(`fatigue`),FfiConverterUByte.lower(`focusStreak`),FfiConverterBoolean.lower(`physicalReady`), _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `snapshotJson`(): kotlin.String {
        return FfiConverterString.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_snapshot_json(
        it, _status)
}
    }
    )
    }
    
    @Throws(TeddFfiException::class)
    override fun `synchronize`(`transport`: EventTransport): FfiSyncReport {
        return FfiConverterTypeFfiSyncReport.lift(
    callWithHandle {
    uniffiRustCallWithError(TeddFfiException) { _status ->
    UniffiLib.uniffi_tedd_ffi_fn_method_teddcore_synchronize(
        it, FfiConverterTypeEventTransport.lower(`transport`), _status)
}
    }
    )
    }
    

    companion object {
        @Throws(TeddFfiException::class)
        fun `open`(`dir`: kotlin.String, `deviceId`: kotlin.String): TeddCore {
            // There is no instance yet, so this calls the native constructor directly, without
            // callWithHandle, and FfiConverterTypeTeddCore lifts the returned value into a new
            // TeddCore.
            return FfiConverterTypeTeddCore.lift(
                uniffiRustCallWithError(TeddFfiException) { _status ->
        UniffiLib.uniffi_tedd_ffi_fn_constructor_teddcore_open(
        FfiConverterString.lower(`dir`),FfiConverterString.lower(`deviceId`),_status)
}
            )}
    }
}
