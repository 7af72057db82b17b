/*
 * Supplies optional SyncBindings to composables; it is null unless an enclosing provider sets one.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.staticCompositionLocalOf

val LocalSyncBindings = staticCompositionLocalOf<SyncBindings?> { null }
