package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import org.dortador.project.ui.TeddTokens

/** Category chips shown inside the editor's category flow row. */
@Composable
private fun FlowRowScope.editorCategorySelectChips(
    categories: List<Category>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    categories.forEach { c ->
        // Falls back to the accent colour when the stored hex value can't be parsed.
        val color = runCatching { Color(parseHexColor(c.color)) }.getOrElse { TeddTokens.limeStrong }
        // When no category id equals selectedId, such as an empty string, every chip renders
        // unselected.
        val selected = c.id == selectedId
        // Padding is applied after clickable, so taps on the padding still select the chip. With
        // indication set to null there is no ripple, and the selected colours are the only
        // feedback.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(if (selected) color.copy(alpha = 0.1f) else TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, if (selected) color else TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(c.id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch keeps the category colour whether or not the chip is selected.
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(color))
            Text(
                c.name,
                color = if (selected) color else TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

// ─── Milestone rows ─────────────────────────────────────────────────
private fun milestoneTitleChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(title = text)) }

/**
 * Shows a hint while the title is empty; inner is always emitted after it, whether or not the hint
 * is shown.
 */
@Composable
private fun milestoneRowEditorInner(draft: MilestoneDraft, inner: @Composable () -> Unit) {
                if (draft.title.isEmpty()) {
                    Text("Ce que cette étape prouve…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
                }
                inner()
            }

private fun milestoneProofChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(proof = text)) }

/**
 * The date is kept as the raw typed text; nothing here parses or validates it.
 */
private fun milestoneDateChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(date = text)) }
