/*
 * Renders the month's money card: a balance, at most two recent transactions and an optional
 * pending one, inside an OnboardingCard whose header control holds a hide toggle and a link to
 * finance. The hidden flag is not kept here; the eye toggle only calls onToggleHide, so the caller
 * must flip hideBalance for the icon and the amount to change.
 */
package org.dortador.project.ui.today

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

/**
 * Entries past the second in latest are never shown, and an empty list leaves only the balance in
 * the card body.
 */
@Composable
internal fun MoneyCard(
    monthBalance: Int,
    monthTitle: String,
    latest: List<TodayTx>,
    hideBalance: Boolean,
    pendingTx: TodayTx?,
    onToggleHide: () -> Unit,
    onOpenFinance: () -> Unit,
) {
    OnboardingCard(
        highlight = false,
        icon = "wallet",
        title = "Argent — $monthTitle",
        control = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Eye toggle that hides or shows the balance, without a ripple.
                val toggleInteraction = remember { MutableInteractionSource() }
                // Clipping before clickable keeps the press area inside the rounded shape, and the
                // interaction source is remembered so it survives recomposition.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.RXs))
                        .clickable(
                            interactionSource = toggleInteraction,
                            indication = null,
                            onClick = onToggleHide,
                        )
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // When hidden, the icon switches to eye-off and takes the strong lime tint, so
                    // the masked state stands out from the muted default.
                    TeddIcon(
                        name = if (hideBalance) "eye-off" else "eye",
                        size = 14.dp,
                        tint = if (hideBalance) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    )
                }
                GhostLink("Voir Finance →", onOpenFinance)
            }
        },
    ) {
        Column(Modifier.padding(top = 16.dp)) {
            // Crossfade keys on the boolean only, so just a change of hideBalance fades; a new
            // monthBalance with the same flag redraws in place without fading.
            Crossfade(targetState = hideBalance, label = "tedd-balance-fade") { hidden ->
                MoneyAmount(if (hidden) "₪ ••••" else formatShekels(monthBalance))
            }
            if (latest.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                MoneyTx(tx = latest[0])
            }
            // A list of one skips this block and shows only the first entry; the second is wrapped
            // in SlideInText with a delay of 45.
            if (latest.size >= 2) {
                Spacer(Modifier.height(10.dp))
                SlideInText(delayMs = 45) { MoneyTx(tx = latest[1]) }
            }
            // Pending transaction, marked with a leading arrow.
            pendingTx?.let { pending ->
                Spacer(Modifier.height(10.dp))
                // This row is shown even when latest is empty, so the card can hold a pending
                // entry with no past ones.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.animateEnterComposable(),
                ) {
                    Text(
                        "▸",
                        style = TeddTokens.sans(12.sp, FontWeight.Medium),
                        color = TeddTokens.forest,
                    )
                    MoneyTx(tx = pending)
                }
            }
        }
    }
}
