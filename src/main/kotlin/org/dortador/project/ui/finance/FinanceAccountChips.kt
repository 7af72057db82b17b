/*
 * Renders a vertical list of finance accounts as tappable rows, each with a coloured icon badge,
 * the account name and its formatted balance. The row highlight comes only from the caller's
 * selectedId, and taps are only reported through onSelect, so selection state lives outside this
 * composable.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.valriza.db.Finance_account

import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * 「資金帳戶」提要：列出未刪除的帳戶與餘額，點帳戶以其 id 回呼 onSelect。
 */
@Composable
fun FinanceAccountChips(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only rows with is_deleted exactly 0 are shown. If none qualify, the Column renders nothing.
    val visible = accounts.filter { it.is_deleted == 0L }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        visible.forEach { a ->
            val on = a.id == selectedId
            // The account colour fills the badge, draws the selected border and, at 8% alpha,
            // tints the selected background.
            val c = parseFinHex(a.color)
            // Passing this source with indication = null gives the row no ripple or press
            // feedback.
            val src = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(if (on) c.copy(alpha = 0.08f) else TeddTokens.surface,
                        RoundedCornerShape(TeddTokens.rSm))
                    .border(1.dp, if (on) c else TeddTokens.line,
                        RoundedCornerShape(TeddTokens.rSm))
                    .clickable(interactionSource = src, indication = null) {
                        // Tapping the already selected row sends the same id again, so nothing
                        // here toggles the selection off.
                        onSelect(a.id)
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(20.dp).clip(RoundedCornerShape(TeddTokens.rXs))
                    .background(c, RoundedCornerShape(TeddTokens.rXs)),
                    contentAlignment = Alignment.Center) {
                    TeddIcon(a.icon, Modifier, 11.dp, TeddTokens.onAction, 2.dp)
                }
                // weight(1f) lets the name take all leftover width, pushing the balance to the
                // row's end.
                Text(a.name, color = TeddTokens.ink, fontSize = 12.5.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    modifier = Modifier.weight(1f))
                // The balance is formatted with the account's own currency.
                Text(money(a.balance, a.currency, true), color = TeddTokens.inkMuted,
                    fontSize = 11.5.sp)
            }
        }
    }
}
