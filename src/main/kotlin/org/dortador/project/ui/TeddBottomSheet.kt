/*
 * Shows a sheet anchored to the bottom of a focusable Popup, over a dimmed full-window scrim.
 * Clicking the scrim, pressing Escape and the Popup's own dismiss request all call one resolved
 * callback. The sheet never hides itself, so the caller must clear its visible flag in that
 * callback.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.dp

/**
 * Feuille montante du bas de la fenêtre, sur voile sombre : un clic sur le voile ou Échap la
 * ferme. [visible] vaut [open] et [onClose] vaut [onDismiss], selon la forme de l'appelant.
 */
@Composable
fun TeddBottomSheet(
    open: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    visible: Boolean = open,
    onClose: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // While hidden, nothing is composed, not even the Popup. Because visible defaults to open,
    // callers can pass either flag, and an explicit visible overrides open.
    if (!visible) return
    // onDismiss wins over onClose. With neither set, scrim clicks and Escape do nothing.
    val dismiss = onDismiss ?: onClose ?: {}
    val shape = RoundedCornerShape(topStart = TeddTokens.rLg, topEnd = TeddTokens.rLg)
    // focusable = true lets the popup take keyboard focus, which the Escape handler below needs.
    Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = dismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Escape is caught in the preview pass and consumed by returning true, while other keys
        // pass on to the content.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = dismiss)
                .onPreviewKeyEvent { e -> if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { dismiss(); true } else false },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet stops at 85% of the popup's height: an 800dp window allows at most 680dp,
            // and longer content scrolls.
            val maxSheet = maxHeight * 0.85f
            // heightIn comes before verticalScroll so the scroll has a bounded height, and padding
            // comes after it so the padding scrolls with the content.
            Column(
                modifier
                    .fillMaxWidth()
                    .heightIn(max = maxSheet)
                    .background(TeddTokens.surfaceOverlay, shape)
                    .border(1.dp, TeddTokens.line, shape)
                    // Avale les clics pour qu'ils ne ferment pas la feuille.
                    .clickable(remember { MutableInteractionSource() }, indication = null) {}
                    .verticalScroll(rememberScrollState())
                    .padding(TeddSpace.s4),
            ) { content() }
        }
    }
}
