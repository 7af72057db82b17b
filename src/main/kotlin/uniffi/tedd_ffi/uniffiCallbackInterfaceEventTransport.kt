/*
 * Bridges native calls on an EventTransport back to Kotlin objects kept in
 * FfiConverterTypeEventTransport.handleMap. publish and fetchAfter look up the object by handle,
 * lift their arguments and call it. They then lower the resulting string list into uniffiOutReturn
 * and report failures through uniffiCallStatus. uniffiFree and uniffiClone remove or duplicate
 * handles in the same map. The four callbacks are packed into vtable, which register hands to the
 * native library.
 */
package uniffi.tedd_ffi

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object uniffiCallbackInterfaceEventTransport {
    @StabilityInferred(parameters = 1)
    object publish : UniffiCallbackInterfaceEventTransportMethod0 {
        override fun callback(uniffiHandle: Long, envelopes: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus) {
            // Resolves the handle Rust passed in to the Kotlin object stored under it.
            val uniffiObj = FfiConverterTypeEventTransport.handleMap.get(uniffiHandle)
            val makeCall = { -> 
                uniffiObj.`publish`(FfiConverterSequenceString.lift(envelopes))
            }
            // On success the lowered list is written to the out buffer, and the call status is not
            // touched.
            val writeReturn = { value: kotlin.collections.List<kotlin.String> -> uniffiOutReturn.setValue(FfiConverterSequenceString.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is TeddFfiException) {
                    // Declared error: hand the lowered error back to Rust
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeTeddFfiError.lower(e)
                } else {
                    // Unexpected error: pass the stack trace as the message
                    val err = try {
                        // Rendering the trace is itself guarded, so even a failure there still
                        // yields a code 2 status.
                        e.stackTraceToString()
                    } catch (_: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(err)
                }
            }
        }
    }

    @StabilityInferred(parameters = 1)
    object fetchAfter : UniffiCallbackInterfaceEventTransportMethod1 {
        override fun callback(uniffiHandle: Long, after: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeEventTransport.handleMap.get(uniffiHandle)
            // after is lifted through FfiConverterULong, so the Long from Rust reaches fetchAfter
            // as an unsigned value.
            val makeCall = { -> 
                uniffiObj.`fetchAfter`(FfiConverterULong.lift(after))
            }
            val writeReturn = { value: kotlin.collections.List<kotlin.String> -> uniffiOutReturn.setValue(FfiConverterSequenceString.lower(value)) }
            try {
                // Uses the same error mapping as publish: code 1 for TeddFfiException, code 2 for
                // anything else.
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is TeddFfiException) {
                    // Declared error: hand the lowered error back to Rust
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeTeddFfiError.lower(e)
                } else {
                    // Unexpected error: pass the stack trace as the message
                    val err = try {
                        e.stackTraceToString()
                    } catch (_: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(err)
                }
            }
        }
    }

    @StabilityInferred(parameters = 1)
    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Called when Rust drops its reference; the handle is removed from the map.
            FfiConverterTypeEventTransport.handleMap.remove(handle)
        }
    }

    @StabilityInferred(parameters = 1)
    object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Returns the handle produced by handleMap.clone, which goes back to Rust as the
            // handle for the new reference.
            return FfiConverterTypeEventTransport.handleMap.clone(handle)
        }
    }

    /**
     * The arguments follow the FieldOrder of the vtable struct: free, clone, publish, fetchAfter.
     */
    internal var vtable = UniffiVTableCallbackInterfaceEventTransport.UniffiByValue(
        uniffiFree,
        uniffiClone,
        publish,
        fetchAfter,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_tedd_ffi_fn_init_callback_vtable_eventtransport(vtable)
    }
}
