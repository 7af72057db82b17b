package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Horizontally scrolling row of category filter chips, followed by the "manage" button.
@Composable
fun ObjectivesCategoryChips(
    categories: List<Category>,
    selectedCat: String,
    countAll: Int,
    onSelect: (String) -> Unit,
    onManage: () -> Unit,
) {
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scroll).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "Tous" chip is selected when selectedCat is "all", and tapping it passes "all" to
        // onSelect. It is the only chip given a count (countAll).
        ObjectivesCategoryChip("Tous", countAll, "target", TeddTokens.limeStrong, selectedCat == "all") { onSelect("all") }
        categories.forEach { c ->
            // Falls back to the accent colour when the category colour can't be parsed
            val color = runCatching { Color(parseHexPh(c.color)) }.getOrElse { TeddTokens.limeStrong }
            // Category chips pass a null count, so they never show a badge. Selection matches
            // selectedCat against the category id, not its name.
            ObjectivesCategoryChip(c.name, null, c.icon, color, selectedCat == c.id) { onSelect(c.id) }
        }
        // "Gérer" management entry
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .clickable(remember { MutableInteractionSource() }, null, onClick = onManage)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // This uses the same padding, spacing and icon size as ObjectivesCategoryChip, so the
            // button lines up with the chips.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                TeddIcon("settings", null, 12.dp, TeddTokens.inkMuted)
                Text("Gérer", fontSize = 12.sp, color = TeddTokens.inkMuted, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
fun ObjectivesCategoryChip(
    label: String, count: Int?, iconName: String, color: Color, selected: Boolean, onClick: () -> Unit,
) {
    // A null indication on clickable means a tap shows no ripple. The selected background and
    // border are the only visual feedback.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(TeddTokens.rFull))
            .background(if (selected) TeddTokens.limeSoft else TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
            .border(1.dp, if (selected) TeddTokens.limeStrong.copy(alpha = 0.55f) else TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
            .clickable(source, null) { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // When selected, the accent colour replaces the category colour for both icon and
            // label.
            TeddIcon(iconName, null, 12.dp, if (selected) TeddTokens.limeStrong else color)
            Text(label, fontSize = 12.sp, color = if (selected) TeddTokens.limeStrong else TeddTokens.ink, fontWeight = FontWeight.Medium)
            // The badge is hidden only for a null count. A count of 0 still shows "0".
            if (count != null) {
                Text(
                    "$count",
                    fontSize = 10.sp,
                    color = if (selected) TeddTokens.limeStrong else TeddTokens.inkFaint,
                    modifier = Modifier
                        .background(if (selected) TeddTokens.limeMuted else TeddTokens.surface2, RoundedCornerShape(99.dp))
                        .padding(horizontal = 7.dp, vertical = 0.dp),
                )
            }
        }
    }
}

/**
 * When checked, the box is filled and bordered with color. When unchecked, it is transparent with
 * a faint border.
 */
@Composable
private fun ItemTeddCheckbox(checked: Boolean, tick: Color?, size: androidx.compose.ui.unit.Dp, onToggle: () -> Unit, color: Color = TeddTokens.limeStrong) {
    val source = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(TeddTokens.r2)
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(if (checked) color else Color.Transparent, shape)
            .border(1.5.dp, if (checked) color else TeddTokens.inkFaint, shape)
            .clickable(source, null) { onToggle() },
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // The tick is drawn only when checked, at three quarters of the box: a 20.dp box gives a
        // 15.dp tick. A null tick colour falls back to white.
        if (checked) TeddIcon("check", null, size * 0.75f, tick ?: Color.White)
    }
}
