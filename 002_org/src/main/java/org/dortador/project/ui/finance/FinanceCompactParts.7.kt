package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Sheet listing the accounts to switch between, with a totals card and a "new account" action.
@Composable
fun FinanceAccountSwitcherSheet(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit,
    defaultAccountId: String? = null,
    onToggleDefault: ((String) -> Unit)? = {},
) {
    // Read once from the composition local so the totals card and every row mask balances the same
    // way.
    val hideBalance = LocalHideBalance.current
    // Scrolls so a long account list stays reachable inside the sheet.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FinanceTotalCard(accounts, hideBalance, Modifier.padding(bottom = 6.dp), true)

        Text(
            "Choisir un compte",
            color = TeddTokens.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        )

        // With an empty list the sheet shows only the totals card, the heading and the "new
        // account" action.
        for (a in accounts) {
            // A null selectedId marks no row as selected, and a null defaultAccountId marks no row
            // as default.
            val sel = a.id == selectedId
            val isDefault = a.id == defaultAccountId
            val color = parseFinHex(a.color)
            // Null indication means taps show no ripple. The selected row is shown by an 8% tint
            // and an outline in the account's own color.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TeddTokens.rMd))
                    .background(
                        if (sel) color.copy(alpha = 0.08f) else TeddTokens.surface,
                        RoundedCornerShape(TeddTokens.rMd),
                    )
                    .border(1.dp, if (sel) color else TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
                    .clickable(remember { MutableInteractionSource() }, null) {
                        // Selection is reported before the sheet is dismissed.
                        onSelect(a.id); onDismiss()
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The gradient runs from the account color to the same color at 66% alpha.
                Box(
                    Modifier.size(36.dp)
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .background(
                            Brush.linearGradient(listOf(color, color.copy(alpha = 0.66f))),
                            RoundedCornerShape(TeddTokens.rSm),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    TeddIcon(a.icon, size = 15.dp, tint = TeddTokens.onAction, stroke = 2.dp)
                }
                Column(Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            a.name,
                            color = TeddTokens.ink,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        if (isDefault) {
                            // The dot in the account color marks the default account next to its
                            // name.
                            Text("●", color = color, fontSize = 9.sp)
                        }
                    }
                    // Subtitle is "bank · ****last4" when both are present, the bank alone when
                    // last4 is null or blank, and "Mobile money" when bank is null. For example,
                    // bank "B" with last4 "1234" gives "B · ****1234".
                    val sub = a.bank?.let { b ->
                        if (!a.last4.isNullOrBlank()) "$b · ****${a.last4}" else b
                    } ?: "Mobile money"
                    Text(
                        if (isDefault) "$sub · par défaut" else sub,
                        color = TeddTokens.inkMuted,
                        fontSize = 11.sp,
                    )
                    // Le compte sélectionné peut être défini ou retiré comme compte par défaut.
                    if (sel) {
                        // This inner clickable takes the tap, so the row's select-and-dismiss does
                        // not run. When onToggleDefault is null, the tap does nothing.
                        Text(
                            if (isDefault) "retirer le défaut" else "définir par défaut",
                            color = TeddTokens.inkSubtle,
                            fontSize = 10.5.sp,
                            modifier = Modifier.padding(top = 3.dp).clickable(
                                remember { MutableInteractionSource() }, null,
                            ) { onToggleDefault?.invoke(a.id) },
                        )
                    }
                }
                // Shows the balance in the account's own currency, masked when hideBalance is set.
                Text(
                    fmtMoneyMasked(a.balance, a.currency, hideBalance, true),
                    color = TeddTokens.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LocalTeddFonts.current.mono,
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(TeddTokens.rMd))
                .background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rMd))
                .border(1.dp, TeddTokens.limeStrong.copy(alpha = 0.4f), RoundedCornerShape(TeddTokens.rMd))
                .clickable(remember { MutableInteractionSource() }, null) {
                    // The create callback runs before the sheet closes.
                    onCreate(); onDismiss()
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(32.dp)
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.signatureGradient, RoundedCornerShape(TeddTokens.rSm)),
                contentAlignment = Alignment.Center,
            ) {
                TeddIcon("plus", size = 14.dp, tint = TeddTokens.onAction, stroke = 2.4.dp)
            }
            Text(
                "Nouveau compte",
                color = TeddTokens.limeStrong,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
