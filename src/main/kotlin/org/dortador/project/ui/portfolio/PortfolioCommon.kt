/*
 * Shared Compose pieces for the portfolio screens: family colour and icon lists, level colouring,
 * hex parsing and small widgets (level badge, distribution bar, level picker, labels, a select and
 * a family tile). Every widget takes its colours and type styles from TeddTokens and TeddType, and
 * the level-based ones colour through levelColor. parseHex turns a family's hex string into a
 * colour for FamilyDot, with a fallback. PfSelect is the only stateful piece: it keeps its own
 * open flag and hands the option list to TeddMenu.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.tierColor

/** Family colour palette. */
val FAMILY_PALETTE = listOf("#22508A", "#2D7A4F", "#9A6B3A", "#6F7D8C", "#B8892C", "#0F7C8C", "#7C3AED", "#BE123C")
val FAMILY_ICONS = listOf("book", "cards", "focus", "target", "spark", "grid", "flag", "users", "wallet", "heart")

/**
 * Delegates to tierColor on the level's tier, so levels that share a tier share a colour.
 */
@Composable
fun levelColor(level: CompetenceLevel): Color = tierColor(level.tier)

/** Parses an "#RRGGBB" string as an opaque colour, or returns [fallback] if it can't be parsed. */
fun parseHex(hex: String?, fallback: Color): Color =
    runCatching { hex!!.trimStart('#').let { require(it.isNotEmpty()); Color(("FF" + it).toLong(16)) } }.getOrElse { fallback }

/** Quietly-coloured level badge. */
@Composable
fun LevelBadge(level: CompetenceLevel?, modifier: Modifier = Modifier, small: Boolean = false) {
    // A null level shows the "À évaluer" label as an outline tag with no dot. A set level shows
    // its label as a neutral tag with a dot in its level colour.
    TeddTag(
        label = level?.label ?: "À évaluer",
        modifier = modifier,
        tone = if (level == null) TeddTagTone.Outline else TeddTagTone.Neutral,
        dot = level != null,
        dotColor = level?.let { levelColor(it) },
    )
}

/** Horizontal stacked bar of level counts, highest level first. */
@Composable
fun LevelDistributionBar(distribution: IntArray, modifier: Modifier = Modifier, height: Dp = 6.dp) {
    // The total is only used to stop early when all counts are zero, which leaves just the empty
    // sunken track.
    val total = distribution.sum()
    Row(
        modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2)).background(TeddTokens.surfaceSunken),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        if (total == 0) return@Row
        // Reads indexes 3 down to 0 and maps each to a level through CompetenceLevel.of, so the
        // array needs at least four entries or distribution[3] throws.
        for (i in 3 downTo 0) {
            val n = distribution[i]
            // Each segment's weight is its count, and zero counts are skipped so they add no
            // segment and no 1dp gap. For example, [2,0,1,3] draws index 3, then 2, then 0, taking
            // 3/6, 1/6 and 2/6 of the width.
            if (n > 0) Box(Modifier.weight(n.toFloat()).height(height).background(levelColor(CompetenceLevel.of(i))))
        }
    }
}

/** Segmented level picker. */
@Composable
fun LevelPicker(level: CompetenceLevel, onChange: (CompetenceLevel) -> Unit, modifier: Modifier = Modifier, dense: Boolean = false) {
    val shape = RoundedCornerShape(TeddTokens.rFull)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Builds one chip per level in declaration order. The chip matching level gets an ink
        // border, a surface fill and a heavier font weight.
        CompetenceLevel.entries.forEach { l ->
            val on = l == level
            Row(
                Modifier.border(1.dp, if (on) TeddTokens.ink else TeddTokens.line, shape)
                    .teddClickable({ onChange(l) }, shape, if (on) TeddTokens.surface else Color.Transparent)
                    .height(28.dp).padding(horizontal = if (dense) 8.dp else 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(8.dp).background(levelColor(l), CircleShape))
                // Dense mode shows the short label and uses 8dp side padding instead of 10dp.
                Text(
                    if (dense) l.short else l.label,
                    color = if (on) TeddTokens.ink else TeddTokens.inkMuted,
                    maxLines = 1,
                    style = TeddType.caption.copy(fontWeight = FontWeight(if (on) 600 else 450)),
                )
            }
        }
    }
}

/** Uppercase metadata label. */
@Composable
fun PfEyebrow(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so the label looks the same everywhere.
    Text(
        text.uppercase(),
        style = TeddType.overline,
        color = TeddTokens.inkMuted,
        modifier = modifier,
    )
}

/** Icon + caption line for a card's metadata strip. */
@Composable
fun PfMetaRow(icon: String, text: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TeddIcon(icon, size = 12.dp, tint = TeddTokens.inkMuted)
        // Text wraps to at most two lines and is cut with an ellipsis after that.
        Text(text, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Tap-to-open styled select over a list of (key, label) pairs. */
@Composable
fun PfSelect(
    label: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Aucun",
) {
    // Local open flag: a tap on the field sets it to true and TeddMenu's onDismiss sets it back to
    // false.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Column(modifier) {
        PfEyebrow(label, Modifier.padding(start = 2.dp, bottom = 6.dp))
        Box {
            // Setting indication to null removes the press ripple from the field.
            Row(
                Modifier.fillMaxWidth().clip(shape).background(TeddTokens.surface, shape).border(1.dp, TeddTokens.line, shape)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { open = true }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Finds the label by key, and the first match wins if keys repeat. A null or
                // unknown selected key falls back to the placeholder in muted ink.
                val current = options.firstOrNull { it.first == selected }?.second
                Text(current ?: placeholder, Modifier.weight(1f), color = if (current != null) TeddTokens.ink else TeddTokens.inkMuted, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                TeddIcon("chevron", size = 12.dp, tint = TeddTokens.inkMuted)
            }
            TeddMenu(
                open,
                onDismiss = { open = false },
                entries = options.map { (value, text) -> TeddMenuEntry(text, { onSelect(value) }, selected = value == selected) },
            )
        }
    }
}

/** A small colour swatch + icon tile for a family. */
@Composable
fun FamilyDot(color: String, icon: String, size: Dp = 22.dp) {
    // An unreadable colour falls back to limeStrong. "#22508A" becomes 0xFF22508A, because
    // parseHex adds a full alpha byte in front.
    val c = parseHex(color, TeddTokens.limeStrong)
    // The tile uses the colour at 18% alpha, and the icon uses it at full strength. At the default
    // 22dp the corner radius is about 7.3dp and the icon is 11dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 3)).background(c.copy(alpha = 0.18f), RoundedCornerShape(size / 3)),
        contentAlignment = Alignment.Center,
    ) { TeddIcon(icon, size = size / 2, tint = c, strokeWidth = 2.dp) }
}
