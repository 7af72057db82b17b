package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

private fun onCategoryNameChanged(nameState: MutableState<String>, value: String) =
    setCategoryFormName(nameState, value)

private fun onCategoryTypeSelected(key: String, typeState: MutableState<String>) =
    setCategoryFormType(typeState, key)

@Composable
private fun FlowRowScope.categoryColorSwatches(colorState: MutableState<String>) {
    CATEGORY_COLORS.forEach { hex ->
        // Unparseable hex values fall back to the accent colour.
        val col = runCatching { parseFinHex(hex) }.getOrElse { TeddTokens.limeStrong }
        // The tap ripple is turned off (indication = null). Tapping stores the raw hex string,
        // even when it failed to parse and is drawn in the fallback colour.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(TeddTokens.rSm))
                .background(col, RoundedCornerShape(TeddTokens.rSm))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onCategoryColorSelected(hex, colorState) },
            contentAlignment = Alignment.Center,
        ) {
            // The check mark shows only when the stored colour string equals this swatch's hex
            // exactly, so a differently cased stored value matches no swatch.
            if (categoryFormColor(colorState) == hex) {
                TeddIcon("check", size = 14.dp, color = TeddTokens.onAction, strokeWidth = 2.6.dp)
            }
        }
    }
}

private fun onCategoryColorSelected(hex: String, colorState: MutableState<String>) =
    setCategoryFormColor(colorState, hex)

@Composable
private fun categoryNamePlaceholder(nameState: MutableState<String>, inner: @Composable () -> Unit) {
    if (categoryFormName(nameState).isEmpty()) {
        Text("Loyer, transport, salaire…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
    }
    // The field content is always drawn after the placeholder. The placeholder appears only while
    // the name is empty.
    inner()
}
