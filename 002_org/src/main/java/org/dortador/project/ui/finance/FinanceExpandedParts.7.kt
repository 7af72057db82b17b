package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Tab button: draws an icon, a label and a count badge, and calls onClick when tapped.
@Composable
fun TabButton(
    tab: FinanceTab, current: FinanceTab, count: Int, onClick: () -> Unit,
) {
    // Selection is derived here rather than passed in. The selected tab gets ink colour, a 2dp
    // icon stroke and SemiBold text; the others get muted colour, 1.6dp and Medium.
    val on = tab == current
    // Passing indication = null means no ripple or press highlight is drawn on tap. The
    // interaction source is remembered so it stays the same across recompositions.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .height(40.dp)
            .clickable(
                interactionSource = interaction, indication = null, onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(
            tab.icon, null, 13.dp,
            if (on) TeddTokens.ink else TeddTokens.inkMuted, if (on) 2.dp else 1.6.dp,
        )
        Text(
            tab.label,
            color = if (on) TeddTokens.ink else TeddTokens.inkMuted,
            fontSize = 13.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
        )
        // The count badge is always drawn, even when count is zero. Its padding is applied after
        // the border, so it sits inside it.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        ) { Text(count.toString(), color = TeddTokens.inkMuted, fontSize = 10.5.sp) }
    }
}
