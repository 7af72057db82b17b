package org.dortador.project.ui.finance

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Only a tab whose id equals active ("comptes", "periodes" or "archive") is highlighted, and any
 * other value highlights none. onTab receives the id, not the label.
 */
@Composable
internal fun FinanceTabSwitcher(active: String, matching: Int, archived: Int, onTab: (String) -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 8.dp)
      .clip(RoundedCornerShape(TeddTokens.RPill)).background(TeddTokens.bgMuted, RoundedCornerShape(TeddTokens.RPill))
      .padding(3.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // Badge counts are lambdas read at draw time. "comptes" is always 0, so that tab never shows a
    // badge.
    listOf(
      Triple("comptes", "Comptes", w@{ 0 }),
      Triple("periodes", "Périodes", w@{ matching }),
      Triple("archive", "Archives", w@{ archived }),
    ).forEach { (id, label, badge) ->
        val isActive = active == id
        // This animated state is matched to the tab by its call position. The tab list is fixed,
        // so each tab keeps its own fade.
        val bg by animateColorAsState(if (isActive) TeddTokens.surface else Color.Transparent, tween(160), label = "tabBg")

        Row(
          modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(TeddTokens.RPill)).background(bg, RoundedCornerShape(TeddTokens.RPill))
            .clickable { onTab(id) }
            .padding(vertical = 7.dp),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            label,
            color = if (isActive) TeddTokens.ink else TeddTokens.fg2,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // The badge appears only for counts above zero, so zero and negative counts render
          // nothing.
          if (badge() > 0) {
              Box(
                modifier = Modifier
                  .padding(start = 6.dp)
                  .clip(RoundedCornerShape(TeddTokens.RFull))
                  .background(if (isActive) TeddTokens.ink5 else TeddTokens.bgSunken, RoundedCornerShape(TeddTokens.RFull))
                  .padding(horizontal = 6.dp, vertical = 1.dp),
              ) {
                  Text("× ${badge()}", fontSize = 9.sp, color = TeddTokens.fg2, fontWeight = FontWeight.Medium)
              }
          }
        }
    }
  }
}

// Hero card for the selected account: balance plus this month's income and expenses.
@Composable
fun FinanceCompactHero(
  account: Finance_account,
  txns: List<Finance_transaction>,
  accountCount: Int,
  onOpenSwitcher: () -> Unit,
  onEdit: () -> Unit,
) {
  val color = parseFinHex(account.color)
  // TODAY_ISO is read as fixed-width "YYYY-MM-DD": substring(0, 8) keeps "YYYY-MM-", so
  // "YYYY-MM-15" gives bounds "YYYY-MM-01" and "YYYY-MM-31". Day 31 works as the upper bound in
  // every month because dates compare as strings.
  val monthStart = "${TODAY_ISO.substring(0, 8)}01"
  val monthEnd = "${TODAY_ISO.substring(0, 8)}31"
  // Soft-deleted rows (is_deleted != 0) are dropped. Rows from every account stay in this list,
  // and the account filter is applied below. The filter reruns only when txns or the month bounds
  // change.
  val monthTxns = remember(txns, monthStart, monthEnd) { txns.filter { it.date >= monthStart && it.date <= monthEnd && it.is_deleted == 0L } }
  // Only "income" and "expense" types count here. Any other type is left out of both monthly
  // totals.
  val accountRevenue = monthTxns.filter { it.type == "income" && it.account_id == account.id }.sumOf { it.amount }
  val accountExpense = monthTxns.filter { it.type == "expense" && it.account_id == account.id }.sumOf { it.amount }
  val hidden = LocalHideBalance.current

  Box(
    modifier = Modifier
      .fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
      .clip(RoundedCornerShape(TeddTokens.RLg))
      .background(TeddTokens.ink, RoundedCornerShape(TeddTokens.RLg)),
  ) {
    // Edit button top-right
    Box(
      modifier = Modifier
        .align(Alignment.TopEnd).padding(12.dp)
        .size(28.dp)
        .clip(CircleShape).background(TeddTokens.onAction.copy(alpha = 0.18f), CircleShape)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onEdit),
      contentAlignment = Alignment.Center,
    ) { TeddIcon("edit", size = 13.dp, color = TeddTokens.onAction, strokeWidth = 1.8.dp) }

    Column(modifier = Modifier.padding(18.dp)) {
      // Account switcher pill
      Row(
        modifier = Modifier
          .clip(RoundedCornerShape(TeddTokens.RFull)).background(TeddTokens.onAction.copy(alpha = 0.18f), RoundedCornerShape(TeddTokens.RFull))
          .border(1.dp, TeddTokens.onAction.copy(alpha = 0.25f), RoundedCornerShape(TeddTokens.RFull))
          .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onOpenSwitcher)
          .padding(start = 4.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(modifier = Modifier.size(20.dp).clip(RoundedCornerShape(TeddTokens.RXs)).background(TeddTokens.onAction.copy(alpha = 0.22f), RoundedCornerShape(TeddTokens.RXs)), contentAlignment = Alignment.Center) {
          TeddIcon(account.icon, size = 11.dp, color = TeddTokens.onAction, strokeWidth = 2.dp)
        }
        Text(account.name, color = TeddTokens.onAction, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // The chevron shows only when there is another account to switch to, but the pill stays
        // clickable either way.
        if (accountCount > 1) TeddIcon("chevron", size = 10.dp, color = TeddTokens.onAction, strokeWidth = 2.dp)
      }

      Spacer(Modifier.height(16.dp))
      Text("Solde disponible", color = TeddTokens.onAction.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(2.dp))
      // When LocalHideBalance is set, a fixed mask replaces the balance.
      Text(
        if (hidden) "•••••" else "${fmtMoney(account.balance, account.currency)}",
        color = TeddTokens.onAction, fontSize = 34.sp, fontWeight = FontWeight.Medium,
        fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.7).sp,
      )
      AccountThresholdBadges(account, compact = false, modifier = Modifier.padding(top = 10.dp))

      Spacer(Modifier.height(14.dp))
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Bottom) {
        HeroMiniStat(label = "Entrées du mois", value = "+${fmtMoneyMasked(accountRevenue, account.currency, hidden, compact = true)}")
        // The sign is prepended here, so the expense total is formatted as summed.
        HeroMiniStat(label = "Sorties du mois", value = "−${fmtMoneyMasked(accountExpense, account.currency, hidden, compact = true)}")
        val bk = account.bank
        // The weighted spacer pushes the bank block to the right edge. last4 shows only when a
        // bank name is present.
        if (!bk.isNullOrBlank()) {
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(bk, color = TeddTokens.onAction.copy(alpha = 0.8f), fontSize = 10.sp)
                val l4 = account.last4
                if (!l4.isNullOrBlank()) {
                    Text("••••$l4", color = TeddTokens.onAction.copy(alpha = 0.9f), fontSize = 12.sp, fontFamily = LocalTeddFonts.current.mono)
                }
            }
        }
      }
    }
  }
}
