package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun ToolButton(icon: String, label: String, active: Boolean, onClick: () -> Unit) {
    val bg = if (active) TeddTokens.limeSoft else Color.Transparent
    Row(
        Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(bg)
            .tap(onClick)
            .padding(horizontal = TeddSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(icon, size = 16.dp, tint = if (active) TeddTokens.ink else TeddTokens.inkMuted)
        Text(label, color = if (active) TeddTokens.ink else TeddTokens.inkMuted, style = TeddType.caption)
    }
}

@Composable
private fun Modifier.tap(onClick: () -> Unit): Modifier {
    // Remembered so every recomposition passes the same lambda. With canFocus false, tool buttons
    // never take focus.
    val focus: FocusProperties.() -> Unit = remember { { canFocus = false } }
    val interactionSource = remember { MutableInteractionSource() }
    return this
        .focusProperties(focus)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

@Composable
private fun Divider() {
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(20.dp)
            .background(TeddTokens.line),
    )
}

// ---------- The page ----------

@Composable
private fun InkPage(
    state: InkEditorState,
    budget: Int,
    modifier: Modifier,
) {
    val ink = TeddTokens.ink
    // Kept across recompositions so cached paths survive redraws of the page.
    val cache = remember { InkPathCache() }
    val scroll = rememberScrollState()
    // Because of verticalScroll, the height constraint seen by the content is unbounded; only the
    // width is fixed.
    BoxWithConstraints(modifier.fillMaxWidth().verticalScroll(scroll), Alignment.TopCenter) { inkPageContent(state, budget, cache, ink, this) }
}

private fun Modifier.inkInput(state: InkEditorState, scale: Float, budget: Int): Modifier = this
    .pointerInput(scale) {
        // Runs once per gesture and waits for all pointers to lift before starting the next one.
        awaitEachGesture {
            inkInputGesture(state, budget, scale)
        }
    }
