/*
 * Wraps screen content in a full-window box that can overlay a dimmed scrim and a settings panel
 * sliding in from the right edge. A SettingsDrawerState built by rememberSettingsDrawer carries
 * the open flag that both overlays read; descendants open the drawer through the LocalOpenSettings
 * callback, and the scrim or the screen's close action calls close. Sync data comes from
 * LocalSyncBindings, and when those bindings or onNavigate are absent the matching SettingsScreen
 * callbacks are passed as null. SettingsDrawer and localOpenSettings only forward to the host and
 * the local.
 */
package org.dortador.project.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.nav.Section

// Opens the settings drawer; null when no SettingsDrawerHost is above in the tree.
val LocalOpenSettings = staticCompositionLocalOf<(() -> Unit)?> { null }

@Composable
fun SettingsDrawerHost(
    state: SettingsDrawerState,
    onNavigate: ((Section) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val syncBindings = LocalSyncBindings.current
    // Child order sets stacking: content first, then scrim, then panel, so the scrim covers
    // content taps but not the panel's.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Keying remember on state keeps one lambda per drawer state, so this static local's value
        // does not change on every recomposition and invalidate all of content.
        CompositionLocalProvider(
            LocalOpenSettings provides remember(state) { { state.open() } },
        ) {
            content()
        }

        // Dimmed scrim across the whole window, tap-to-close.
        AnimatedVisibility(
            visible = state.isOpen,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            // Indication is null, so a tap on the scrim shows no ripple and only closes the
            // drawer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = state::close,
                    ),
            )
        }

        // Right-edge slide-in column.
        AnimatedVisibility(
            visible = state.isOpen,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(tween(280)) { it },
            exit = slideOutHorizontally(tween(220)) { it },
        ) {
            // Without bindings, a remembered null state lets the delegate still read a State and
            // pass null. Collection happens only while the panel is composed.
            val syncState by syncBindings?.state?.collectAsState()
                ?: remember { mutableStateOf<SyncUiState?>(null) }
            // Navigation lambdas close the drawer before calling nav, so it does not stay open
            // over the new section.
            SettingsScreen(
                onClose = { state.close() },
                onOpenBackup = onNavigate?.let { nav -> { state.close(); nav(Section.Backup) } },
                onOpenPortfolio = onNavigate?.let { nav -> { state.close(); nav(Section.Portfolio) } },
                syncState = syncState,
                onSyncToggle = syncBindings?.let { b -> { on: Boolean -> b.onToggle(on) } },
                onSyncNow = syncBindings?.let { b -> { b.onSyncNow() } },
            )
        }
    }
}

@Composable
fun rememberSettingsDrawer(): SettingsDrawerState {
    // Plain remember, not rememberSaveable, so the open flag resets if this composition is
    // recreated.
    val isOpen = remember { mutableStateOf(false) }
    return remember { SettingsDrawerState(isOpen) }
}

/** [SettingsDrawerHost] under the name some screens use, with the drawer state as [drawer]. */
@Composable
fun SettingsDrawer(
    drawer: SettingsDrawerState,
    onNavigate: ((Section) -> Unit)? = null,
    content: @Composable () -> Unit,
) = SettingsDrawerHost(drawer, onNavigate, content)

/** [LocalOpenSettings] under the name some readers use. */
@get:JvmName("getLocalOpenSettingsAlias")
val localOpenSettings get() = LocalOpenSettings
