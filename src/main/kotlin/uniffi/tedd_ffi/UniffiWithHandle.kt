/*
 * Declares an empty singleton object with no members or state.
 */
package uniffi.tedd_ffi

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
object UniffiWithHandle
