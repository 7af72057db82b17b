package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Row of selectable category icons; tapping one stores it as the form's icon.
@Composable
internal fun FlowRowScope.categoryIconChoices(iconState: MutableState<String>) {
    // When the state holds a name not in CATEGORY_ICONS, no choice is highlighted; a tap then
    // replaces it with a listed icon.
    CATEGORY_ICONS.forEach { n ->
        val on = categoryFormIcon(iconState) == n
        // Indication is null, so no ripple shows; the background swap is the only tap feedback.
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.RSm)).background(if (on) TeddTokens.ink else TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { setCategoryFormIcon(iconState, n) },
            contentAlignment = Alignment.Center
        ) {
            // Icon tint flips together with the background on the selected choice.
            TeddIcon(n, null, 13.dp, if (on) TeddTokens.bg else TeddTokens.inkMuted, 2.dp)
        }
    }
}

/**
 * These accessors only read or write the state value; a write recomposes every composable reading
 * it, including the highlight here.
 */
internal fun categoryFormName(nameState: MutableState<String>): String = nameState.value

internal fun setCategoryFormName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

internal fun categoryFormType(typeState: MutableState<String>): String = typeState.value

internal fun setCategoryFormType(typeState: MutableState<String>, value: String) {
    typeState.value = value
}

internal fun categoryFormIcon(iconState: MutableState<String>): String = iconState.value

internal fun setCategoryFormIcon(iconState: MutableState<String>, value: String) {
    iconState.value = value
}

internal fun categoryFormColor(colorState: MutableState<String>): String = colorState.value

internal fun setCategoryFormColor(colorState: MutableState<String>, value: String) {
    colorState.value = value
}
