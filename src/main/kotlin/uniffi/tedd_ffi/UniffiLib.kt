/*
 * Declares the native library's C entry points as JNA methods, and its companion binds them to the
 * loaded library so bindings can call them. Object methods take a Long handle returned by a
 * constructor or a clone call, and each handle is released through the matching free function.
 * Every call takes a UniffiRustCallStatus, which the native side fills in. The caller checks that
 * status before it trusts the returned value.
 */
package uniffi.tedd_ffi

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Chargeur JNA de la bibliothèque native `tedd_ffi` : les fonctions C que les bindings appellent.
 * Le compagnon charge la bibliothèque au premier usage, puis enregistre la table de rappels du
 * transport ; si la bibliothèque manque, ce premier usage lève une erreur.
 */
public interface UniffiLib : Library {
    /**
     * The size crosses as a signed Long, and RustBuffer.alloc converts it from ULong with toLong.
     */
    public fun ffi_tedd_ffi_rustbuffer_alloc(size: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun ffi_tedd_ffi_rustbuffer_free(buf: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus)

    public fun uniffi_tedd_ffi_fn_clone_eventtransport(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Long
    public fun uniffi_tedd_ffi_fn_free_eventtransport(handle: Long, uniffiCallStatus: UniffiRustCallStatus)
    public fun uniffi_tedd_ffi_fn_init_callback_vtable_eventtransport(vtable: UniffiVTableCallbackInterfaceEventTransport)
    public fun uniffi_tedd_ffi_fn_method_eventtransport_publish(handle: Long, envelopes: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_eventtransport_fetch_after(handle: Long, after: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue

    public fun uniffi_tedd_ffi_fn_clone_teddcore(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Long
    public fun uniffi_tedd_ffi_fn_free_teddcore(handle: Long, uniffiCallStatus: UniffiRustCallStatus)
    /**
     * Both strings cross as RustBuffer.ByValue, and the returned Long is the new core's handle,
     * which is only meaningful when the status reports success.
     */
    public fun uniffi_tedd_ffi_fn_constructor_teddcore_open(dir: RustBuffer.ByValue, deviceId: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus): Long
    /**
     * Results typed ULong in TeddCoreInterface come back here as a signed Long, and the caller
     * reinterprets them as unsigned.
     */
    public fun uniffi_tedd_ffi_fn_method_teddcore_agent_known_states(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Long
    public fun uniffi_tedd_ffi_fn_method_teddcore_append_event(handle: Long, userId: RustBuffer.ByValue, eventJson: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_append_replica(handle: Long, envelopeJson: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_catch_up(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Long
    public fun uniffi_tedd_ffi_fn_method_teddcore_core_version(handle: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_event_count(handle: Long, uniffiCallStatus: UniffiRustCallStatus): Long
    public fun uniffi_tedd_ffi_fn_method_teddcore_events_after(handle: Long, after: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_leitner_intervals(handle: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_reactions_since(handle: Long, cursor: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The UByte streak and the Boolean flag each travel as a single Byte.
     */
    public fun uniffi_tedd_ffi_fn_method_teddcore_recommendation(handle: Long, timeOfDay: RustBuffer.ByValue, fatigue: RustBuffer.ByValue, focusStreak: Byte, physicalReady: Byte, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    public fun uniffi_tedd_ffi_fn_method_teddcore_snapshot_json(handle: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The transport is passed as a Long handle, not as an object, so a Kotlin transport must be
     * turned into a handle before synchronize can receive it.
     */
    public fun uniffi_tedd_ffi_fn_method_teddcore_synchronize(handle: Long, transport: Long, uniffiCallStatus: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Delegation makes the companion itself implement UniffiLib, so UniffiLib.someFunction(...)
     * calls the loaded library. Native.load runs when the companion is first initialised.
     */
    public companion object : UniffiLib by Native.load("tedd_ffi", UniffiLib::class.java) {
        /** Libère les poignées natives des objets devenus inaccessibles. */
        public val CLEANER: UniffiCleaner = UniffiCleaner.create()

        init {
            // This runs in the companion's initialiser after the delegate is bound, so the
            // callback table is installed before any call made through UniffiLib returns.
            uniffiCallbackInterfaceEventTransport.register(this)
        }
    }
}
