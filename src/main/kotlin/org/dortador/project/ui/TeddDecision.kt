package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * TeddDecision: a two-way decision block. Two option cards side by side by default; the
 * caller passes [stacked] = true to lay them out vertically instead.
 *
 * This draws the choice only; what an option *does* is supplied as [onFirst] / [onSecond].
 */
@Composable
fun TeddDecision(
    first: DecisionOption,
    second: DecisionOption,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    modifier: Modifier = Modifier,
    stacked: Boolean = false,
) {
    if (stacked) {
        // The two options stack vertically, full width each.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's modifier sizes only the outer column; each card fills that width.
            DecisionCard(first, onFirst, Modifier.fillMaxWidth())
            DecisionCard(second, onSecond, Modifier.fillMaxWidth())
        }
    } else {
        // Default: two cards side by side, splitting the width evenly.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the width left after the 10dp gap, so a 330dp row gives each
            // card 160dp. Cards keep their own heights, so one with a hint can be taller.
            DecisionCard(first, onFirst, Modifier.weight(1f))
            DecisionCard(second, onSecond, Modifier.weight(1f))
        }
    }
}

/** One option of the decision: a title with an optional hint below it. */
@Composable
private fun DecisionCard(
    option: DecisionOption,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The whole card is the tap target; no ripple, no visible press state.
    val shape = RoundedCornerShape(TeddTokens.rMd)
    // Clip comes before the click, so presses land only inside the rounded corners; padding comes
    // after it, so the padded margin is tappable too.
    Column(
        modifier = modifier
            .clip(shape)
            .background(TeddTokens.surface, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(option.title, style = TeddType.heading, color = TeddTokens.ink)
        // With no hint the spacer is skipped too, so no 4dp gap is left under the title.
        if (option.hint != null) {
            Spacer(Modifier.height(4.dp))
            Text(option.hint, fontSize = 12.sp, color = TeddTokens.inkMuted)
        }
    }
}
