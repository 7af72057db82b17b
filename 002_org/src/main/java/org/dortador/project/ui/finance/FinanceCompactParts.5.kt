package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * One tab of the compact finance tab bar: the section it opens,
 * its label, its icon name and the count shown under the label.
 */
private data class TabSpec(
    val key: FinanceTab,
    val label: String,
    val icon: String,
    val count: Int,
)

/**
 * Callers that pass nothing for assets or simulations get a shown count of 0.
 */
@Composable
fun FinanceCompactTabBar(
    tab: FinanceTab,
    onTabChange: (FinanceTab) -> Unit,
    txnCount: Int,
    listsCount: Int,
    assetsCount: Int = 0,
    simulationsCount: Int = 0,
) {
    /**
     * Flux and Tableau both show txnCount. The order here is the on-screen order.
     */
    val specs = listOf(
        TabSpec(FinanceTab.Transactions, "Flux", "list", txnCount),
        TabSpec(FinanceTab.Dashboard, "Tableau", "cards", txnCount),
        TabSpec(FinanceTab.Lists, "Listes", "inbox", listsCount),
        TabSpec(FinanceTab.Patrimoine, "Patrimoine", "home", assetsCount),
        TabSpec(FinanceTab.Simulation, "Simul.", "draw", simulationsCount),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        specs.forEach { s ->
            val on = tab == s.key
            // remember here is keyed by position in the loop, so each tab keeps its own
            // interaction source only while specs keeps a fixed length and order.
            val src = remember { MutableInteractionSource() }
            // Padding comes after clickable, so the whole tile is the touch target. Indication is
            // null, so a press shows no ripple; only the colours set by on mark the selected tab.
            // The click lambda is remembered on onTabChange and s, and TabSpec is a data class, so
            // rebuilding specs with equal values keeps the same lambda.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(TeddTokens.RSm))
                    .background(
                        if (on) TeddTokens.limeSoft else TeddTokens.surface,
                        RoundedCornerShape(TeddTokens.RSm),
                    )
                    .border(
                        1.dp,
                        if (on) TeddTokens.limeStrong else TeddTokens.line,
                        RoundedCornerShape(TeddTokens.RSm),
                    )
                    .clickable(
                        interactionSource = src,
                        indication = null,
                        onClick = remember(onTabChange, s) { { onTabChange(s.key) } },
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TeddIcon(
                    name = s.icon,
                    size = 14.dp,
                    tint = if (on) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    stroke = if (on) 2.dp else 1.7.dp,
                )
                // Each tile gets an equal fifth of the row through weight(1f), so a longer label
                // is cut to one line rather than wrapping.
                Text(
                    s.label,
                    color = if (on) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    fontSize = 11.5.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
                Text(
                    s.count.toString(),
                    color = if (on) TeddTokens.limeStrong.copy(alpha = 0.65f)
                    else TeddTokens.inkMuted,
                    fontSize = 10.sp,
                    fontFamily = LocalTeddFonts.current.mono,
                )
            }
        }
    }
}
