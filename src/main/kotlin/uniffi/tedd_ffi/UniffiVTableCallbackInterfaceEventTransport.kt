/*
 * Describes, as a JNA structure, the table of four callbacks that native code uses to call into a
 * Kotlin EventTransport: free, clone, publish and fetchAfter. The nested UniffiByValue variant
 * lets the table be passed by value instead of by pointer.
 */
package uniffi.tedd_ffi

import androidx.compose.runtime.internal.StabilityInferred
import com.sun.jna.Structure

/**
 * JNA lays the fields out in this order, so the order has to match the native vtable struct field
 * for field.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "publish", "fetchAfter")
@StabilityInferred(parameters = 0)
open class UniffiVTableCallbackInterfaceEventTransport(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var publish: UniffiCallbackInterfaceEventTransportMethod0? = null,
    @JvmField var fetchAfter: UniffiCallbackInterfaceEventTransportMethod1? = null,
) : Structure() {
    /**
     * Copies all four function references from other into this table.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceEventTransport) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        publish = other.publish
        fetchAfter = other.fetchAfter
    }

    @StabilityInferred(parameters = 0)
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        publish: UniffiCallbackInterfaceEventTransportMethod0? = null,
        fetchAfter: UniffiCallbackInterfaceEventTransportMethod1? = null,
    ) : UniffiVTableCallbackInterfaceEventTransport(uniffiFree, uniffiClone, publish, fetchAfter), Structure.ByValue
}
