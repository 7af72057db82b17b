/*
 * Supplies an optional SupabaseConnector to composables; it is null unless an enclosing provider
 * sets one.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSupabaseConnector = staticCompositionLocalOf<SupabaseConnector?> { null }
