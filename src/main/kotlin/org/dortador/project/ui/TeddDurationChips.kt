/*
 * Renders a row of tappable minute chips that act as a single choice that can be cleared. The
 * caller owns the selection: the row only reads value and reports taps through onChange, so
 * nothing changes on screen until the caller passes a new value back.
 */
package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Default chip options, in minutes. */
val MICRO_TASK_DURATIONS: List<Int> = listOf(5, 10, 15, 25)

/**
 * Row of minute-duration chips with an optional overline label.
 *
 * Tap an already-selected chip to clear it (`onChange` receives `null`).
 */
@Composable
fun TeddDurationChips(
    value: Int?,
    onChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    options: List<Int> = MICRO_TASK_DURATIONS,
    label: String? = null,
) {
    // The label, when present, takes the first slot, so the 6 dp spacing also separates it from
    // the first chip.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (label != null) {
            Text(
                text = label.uppercase(),
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                modifier = Modifier.padding(end = 2.dp),
            )
        }
        // If options holds the same minute twice, both chips show as selected at once; an empty
        // list leaves only the label.
        options.forEach { min ->
            val selected = value == min
            // Tapping the selected chip sends null and any other chip sends its minute: with value
            // 10, tapping 10 gives null and tapping 15 gives 15. With indication null, the colour
            // swap is the only visual feedback.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(TeddTokens.rFull))
                    .background(
                        if (selected) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                        RoundedCornerShape(TeddTokens.rFull),
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onChange(if (selected) null else min) },
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // Text colour follows the same selected flag as the fill, so the pairing stays in
                // step.
                Text(
                    text = "$min min",
                    color = if (selected) TeddTokens.onAction else TeddTokens.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
