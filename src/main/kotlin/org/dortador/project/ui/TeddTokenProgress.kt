/*
 * Draws two Compose progress indicators: a continuous rounded bar and a ten-cell segmented meter
 * that can also be tapped to set a value. Both clamp their input first. Both paint the unfilled
 * area with TeddTokens.surfaceSunken and use TeddTokens.limeStrong as the fill when no accent is
 * given. The meter rounds a 0–100 value to whole cells and reports taps through onChange in
 * multiples of ten.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TeddFineProgress(
    fraction: Float,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    height: Dp = 6.dp,
) {
    val clipped = fraction.coerceIn(0f, 1f)
    // A corner radius of half the height makes both ends fully round, for any bar height.
    val endRadius = RoundedCornerShape(height / 2)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(endRadius)
            .background(TeddTokens.surfaceSunken, endRadius),
    ) {
        // The inner box is skipped at zero because its 2dp minimum width would otherwise show a
        // sliver on an empty bar.
        if (clipped > 0f) {
            val fill = accent ?: TeddTokens.limeStrong
            Box(
                modifier = Modifier
                    .fillMaxWidth(clipped)
                    .widthIn(min = 2.dp)
                    .height(height)
                    .clip(endRadius)
                    .background(fill, endRadius),
            )
        }
    }
}

@Composable
fun TeddTokenProgress(
    value: Int,
    modifier: Modifier = Modifier,
    onChange: ((Int) -> Unit)? = null,
    accent: Color? = null,
    height: Dp = 22.dp,
    showLabel: Boolean = true,
) {
    // Values outside 0–100 are clamped, so -20 shows as empty and 150 as full.
    val clamped = value.coerceIn(0, 100)
    // Adding 5 before integer division rounds half up to whole cells: 44 gives 4, 45 gives 5, and
    // 100 gives 10.
    val filled = (((clamped + 5) / 10)).coerceIn(0, 10)
    val fill = accent ?: TeddTokens.limeStrong

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (k in 1..10) {
                // Cells are numbered 1 to 10 from the left, so with filled = 3 only cells 1–3 use
                // the fill colour.
                val on = k <= filled
                val cellShape = RoundedCornerShape(TeddTokens.RXs)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(height)
                        .clip(cellShape)
                        .background(if (on) fill else TeddTokens.surfaceSunken, cellShape)
                        .let { base ->
                            if (onChange == null) {
                                base
                            } else {
                                // Each cell keeps its own interaction source across
                                // recompositions, and indication = null means a tap shows no
                                // ripple.
                                val interaction = remember { MutableInteractionSource() }
                                // With filled = 4, a tap on cell 4 reports 30 and a tap on cell 7
                                // reports 70. With filled = 1, a tap on cell 1 reports 0.
                                base.clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    onClick = {
                                        // Tapping the last filled cell steps back by one cell.
                                        onChange(if (k == filled) (k - 1) * 10 else k * 10)
                                    },
                                )
                            }
                        },
                )
            }
        }
        // The label counts cells, not the raw value, so a value of 44 reads "4 / 10".
        if (showLabel) {
            Text(
                text = "$filled / 10",
                color = TeddTokens.ink,
                fontFamily = LocalTeddFonts.current.mono,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 2.dp),
            )
        }
    }
}
