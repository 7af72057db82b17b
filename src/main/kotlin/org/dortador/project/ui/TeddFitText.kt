package org.dortador.project.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Widths are snapped to a multiple of this before measuring, so nearby widths share a cache entry. */
private const val WIDTH_STEP = 16

/**
 * Text that fits its width: steps the font down until the text fits [maxLines],
 * over-long words included, starting at most at [maxFontSize] and never below [minFontSize]; past that it is
 * ellipsized. The fitted style is cached per snapped width.
 */
@Composable
fun TeddFitText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = TeddTokens.ink,
    minFontSize: TextUnit = 18.sp,
    maxLines: Int = 3,
    maxFontSize: TextUnit = TextUnit.Unspecified,
) {
    // A given maxFontSize caps the starting size of the style.
    val style = if (maxFontSize.isSp && style.fontSize.isSp && style.fontSize.value > maxFontSize.value) style.copy(fontSize = maxFontSize) else style
    val measurer = rememberTextMeasurer()
    androidx.compose.foundation.layout.BoxWithConstraints(modifier) {
        val maxWidthPx = constraints.maxWidth
        // E.g. 330px snaps down to 320px, so measuring never uses more width than is really there.
        val stepped = maxWidthPx / WIDTH_STEP * WIDTH_STEP
        val cache = remember(text, style, minFontSize, maxLines) { HashMap<Int, TextStyle>() }
        // An unbounded width (Int.MAX_VALUE) or one under WIDTH_STEP gives nothing to fit against,
        // so the style is used as given.
        val fitted = if (maxWidthPx == Int.MAX_VALUE || stepped <= 0) style else cache.getOrPut(stepped) {
            TeddTrace.hit("fittext.compute")
            val base = style.fontSize.value
            // Capped at the base size so a minimum above it never enlarges the text.
            val floorSp = minFontSize.value.coerceAtMost(base)
            // Keeps line height proportional as size drops; 1.15 is used when lineHeight isn't in
            // sp.
            val ratio = if (style.lineHeight.isSp && base > 0) style.lineHeight.value / base else 1.15f
            // Longest by character count, not by measured width.
            val longest = text.split(' ', '\n', '\u00A0').filter { it.isNotBlank() }.maxByOrNull { it.length }.orEmpty()
            var size = base
            var chosen = style
            while (true) {
                val candidate = style.copy(fontSize = size.sp, lineHeight = (size * ratio).sp)
                chosen = candidate
                // A single word wider than the pane can't meet the goal — check it first.
                val wordFits = longest.isEmpty() ||
                    measurer.measure(longest, candidate, softWrap = false, maxLines = 1).size.width <= stepped
                val lines = if (wordFits)
                    measurer.measure(text, candidate, constraints = Constraints(maxWidth = stepped)).lineCount
                else Int.MAX_VALUE
                if ((wordFits && lines <= maxLines) || size <= floorSp) break
                // Steps 2sp above 28sp, then 1sp, e.g. 32, 30, 28, 27. Clamping means the floor
                // itself is tried, which ends the loop.
                size = (size - if (size > 28f) 2f else 1f).coerceAtLeast(floorSp)
            }
            chosen
        }
        Text(text, color = color, style = fitted, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
