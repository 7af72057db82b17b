package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Compact hero card for a finance account: icon, name, balance and, when there are
// several accounts, a chevron hinting that tapping opens the account switcher.
@Composable
fun FinanceCompactHeroSlim(
    account: Finance_account,
    accountCount: Int,
    onOpenSwitcher: () -> Unit,
) {
    val hidden = LocalHideBalance.current
    // The whole card is tappable whatever accountCount is. The inner padding comes after
    // clickable, so it is part of the tap area. Clip comes before clickable so the tap bounds
    // follow the rounded corners. There is no ripple because indication is null.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(TeddTokens.rMd))
            .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.rMd))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onOpenSwitcher)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(account.icon, size = 16.dp, tint = TeddTokens.onAction)
        // weight(1f) gives the name the leftover width, so the balance keeps its full width.
        Text(
            account.name,
            color = TeddTokens.onAction, style = TeddType.label,
            modifier = Modifier.weight(1f), maxLines = 1,
        )
        Text(
            if (hidden) "•••••" else fmtMoney(account.balance, account.currency),
            color = TeddTokens.onAction, style = TeddType.amount, maxLines = 1,
        )
        // The chevron shows only for two or more accounts, but a tap still calls onOpenSwitcher
        // with one account.
        if (accountCount > 1) TeddIcon("chevron-down", size = 14.dp, tint = TeddTokens.onAction)
    }
}
