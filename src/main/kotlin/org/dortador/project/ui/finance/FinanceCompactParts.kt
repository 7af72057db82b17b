/*
 * Compose building blocks for the compact finance screen: a header, two account hero cards, a tab
 * bar, a floating add button, an account switcher sheet and a quick-add transaction sheet. They
 * hold no finance data of their own; accounts, transactions and categories arrive as parameters,
 * and taps go back out through callbacks such as onSelect, onSave or onTabChange, so storing
 * anything is left to the caller. The hero cards, the switcher sheet and moneyM read
 * LocalHideBalance to decide whether to mask amounts, while the header takes hideBalance as a
 * plain parameter. The quick-add sheet is the one part with form state: it keeps a draft type,
 * amount, description and category, and turns them into a single onSave call.
 */
package org.dortador.project.ui.finance

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import kotlin.math.abs
import org.dortador.project.ui.LocalTeddFonts
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Top bar of the finance screen: logo, titles, balance visibility toggle and settings button.

@Composable

fun FinanceCompactHeader(

    onToggleHide: () -> Unit,

    hideBalance: Boolean,

    onOpenSettings: () -> Unit = {},

) {

    // The order of the children sets the layout from left to right: the logo, then a title column
    // that takes all free width through weight(1f), then the two 36 dp round buttons pushed
    // against the end.
    Row(

        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),

        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,

    ) {

        TeddLogo(28.dp)

        Column(Modifier.weight(1f)) {

            Text("FINANCE", fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, color = TeddTokens.inkMuted)

            Spacer(Modifier.height(2.dp))

            Text("Comptes & flux", style = TextStyle(color = TeddTokens.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp))

        }

        // Each button gets its own remembered interaction source with a null indication, so taps
        // show no ripple; all visual feedback comes from the colours and icon chosen below.
        val toggleInteraction = remember { MutableInteractionSource() }

        // The toggle's look follows the hideBalance parameter and no state of its own. When
        // hideBalance is true it switches to the lime fill and border and the eye-off icon. For
        // the icon to change, onToggleHide has to lead the caller to pass a flipped flag back in.
        Box(

            Modifier.size(36.dp).clip(CircleShape).background(if (hideBalance) TeddTokens.limeSoft else TeddTokens.surfaceSunken, CircleShape)
                .border(1.dp, if (hideBalance) TeddTokens.limeStrong else TeddTokens.line, CircleShape)
                .clickable(toggleInteraction, null, onClick = onToggleHide), contentAlignment = Alignment.Center,

        ) { TeddIcon(if (hideBalance) "eye-off" else "eye", Modifier, 14.dp, if (hideBalance) TeddTokens.limeStrong else TeddTokens.inkMuted) }

        val settingsInteraction = remember { MutableInteractionSource() }

        Box(

            Modifier.size(36.dp).clip(CircleShape).background(TeddTokens.surfaceSunken, CircleShape)

                .border(1.dp, TeddTokens.line, CircleShape)

                .clickable(settingsInteraction, null, onClick = onOpenSettings), contentAlignment = Alignment.Center,

        ) { TeddIcon("settings", Modifier, 15.dp, TeddTokens.inkMuted, strokeWidth = 1.8.dp) }

    }

}

/**
 * Full account hero card. It shows a switcher pill, the available balance, threshold badges, this
 * month's income and expense for the account, and the bank with the last four digits when they are
 * set. txns may hold rows of several accounts; they are narrowed to this month here and to this
 * account in the sums. onOpenSwitcher and onEdit are only wired to the pill and to the top-right
 * button.
 */
@Composable
fun FinanceCompactHero(
  account: Finance_account,
  txns: List<Finance_transaction>,
  accountCount: Int,
  onOpenSwitcher: () -> Unit,
  onEdit: () -> Unit,
) {
  val color = parseFinHex(account.color)
  // The month bounds are strings built from the first eight characters of TODAY_ISO followed by 01
  // and 31. With a yyyy-MM-dd value, those eight characters are the year, the month and the
  // trailing dash. The filter below compares dates as strings, which orders such values the same
  // way as the dates themselves. Using 31 as the upper day also covers every day of shorter
  // months.
  val monthStart = "${TODAY_ISO.substring(0, 8)}01"
  val monthEnd = "${TODAY_ISO.substring(0, 8)}31"
  // This filter is remembered on txns and both bounds, so it reruns only when one of them changes
  // by equality. Rows whose is_deleted is not 0 are dropped here, before any sum is taken.
  val monthTxns = remember(txns, monthStart, monthEnd) { txns.filter { it.date >= monthStart && it.date <= monthEnd && it.is_deleted == 0L } }
  // Both sums use only this month's rows for this account, split by type: income rows go into
  // accountRevenue and expense rows into accountExpense. Rows of any other type, such as transfer,
  // count in neither. An account with no matching rows gets 0. Unlike monthTxns, these sums are
  // not remembered and are recomputed on every recomposition.
  val accountRevenue = monthTxns.filter { it.type == "income" && it.account_id == account.id }.sumOf { it.amount }
  val accountExpense = monthTxns.filter { it.type == "expense" && it.account_id == account.id }.sumOf { it.amount }
  // hidden controls both the large balance, which it replaces with dots, and the two mini stats,
  // which pass it on to fmtMoneyMasked.
  val hidden = LocalHideBalance.current

  // The edit button is aligned to TopEnd inside this Box, so it sits in the card's corner whatever
  // the column's content is.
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
        // The chevron appears only when there is more than one account. The pill stays clickable
        // in every case, so onOpenSwitcher fires even when there is a single account.
        if (accountCount > 1) TeddIcon("chevron", size = 10.dp, color = TeddTokens.onAction, strokeWidth = 2.dp)
      }

      Spacer(Modifier.height(16.dp))
      Text("Solde disponible", color = TeddTokens.onAction.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(2.dp))
      // The mask is always five dots, whatever the balance, so the hidden view gives no hint of
      // how many digits the amount has.
      Text(
        if (hidden) "•••••" else "${fmtMoney(account.balance, account.currency)}",
        color = TeddTokens.onAction, fontSize = 34.sp, fontWeight = FontWeight.Medium,
        fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.7).sp,
      )
      AccountThresholdBadges(account, compact = false, modifier = Modifier.padding(top = 10.dp))

      Spacer(Modifier.height(14.dp))
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Bottom) {
        // The + and − signs are added outside fmtMoneyMasked, so they stay visible even when
        // hidden is true. The expense line uses a typographic minus, not a hyphen.
        HeroMiniStat(label = "Entrées du mois", value = "+${fmtMoneyMasked(accountRevenue, account.currency, hidden, compact = true)}")
        HeroMiniStat(label = "Sorties du mois", value = "−${fmtMoneyMasked(accountExpense, account.currency, hidden, compact = true)}")
        // bank is copied into a local so that the smart cast to a non-null String after
        // isNullOrBlank applies. The weighted Spacer then pushes the bank column to the right
        // edge. The last four digits appear only under a non-blank bank, and are skipped when they
        // are null or blank.
        val bk = account.bank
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

// Compact hero card for a finance account: icon, name, balance and, when there are
// several accounts, a chevron hinting that tapping opens the account switcher.
@Composable
fun FinanceCompactHeroSlim(
    account: Finance_account,
    accountCount: Int,
    onOpenSwitcher: () -> Unit,
) {
    val hidden = LocalHideBalance.current
    // Here the whole row is a single click target for onOpenSwitcher, where the full hero uses
    // only the pill. The row stays clickable with a single account; only the chevron is left out.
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
        Text(
            account.name,
            color = TeddTokens.onAction, style = TeddType.label,
            modifier = Modifier.weight(1f), maxLines = 1,
        )
        // This does not call fmtMoneyMasked. It chooses between the five-dot mask and fmtMoney
        // itself, based on LocalHideBalance.
        Text(
            if (hidden) "•••••" else fmtMoney(account.balance, account.currency),
            color = TeddTokens.onAction, style = TeddType.amount, maxLines = 1,
        )
        if (accountCount > 1) TeddIcon("chevron-down", size = 14.dp, tint = TeddTokens.onAction)
    }
}

// Stacks a small label above a monospaced value.
@Composable
fun HeroMiniStat(label: String, value: String) {
    // Both lines use onAction colours, so this stat is meant to sit on a dark ink background such
    // as the hero card's.
    Column {
        Text(label, fontSize = 10.sp, color = TeddTokens.onAction.copy(alpha = 0.8f))
        Spacer(Modifier.height(2.dp))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalTeddFonts.current.mono, color = TeddTokens.onAction)
    }
}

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
 * Row of five equal-width tabs built from specs. The highlighted tab is the spec whose key equals
 * tab. A tap only reports that key through onTabChange, so the highlight moves only once the
 * caller passes a new tab back. assetsCount and simulationsCount default to 0, which then shows as
 * 0 under those tabs.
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
     * The order of this list is the order on screen. The Transactions and Dashboard entries both
     * display txnCount.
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
        // The loop runs during composition, so each remember inside it is tied to the item's
        // position in specs. If the list were reordered, one tab would pick up values remembered
        // for another.
        specs.forEach { s ->
            val on = tab == s.key
            val src = remember { MutableInteractionSource() }
            // weight(1f) splits the row equally among the tabs after the 6 dp gaps. The click
            // lambda is remembered on onTabChange and the spec; TabSpec is a data class, so an
            // equal spec rebuilt on the next recomposition keeps the same lambda.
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
                // The selected state changes the tint and the stroke width together, 2 dp instead
                // of 1.7 dp, matching the label's colour and weight below.
                TeddIcon(
                    name = s.icon,
                    size = 14.dp,
                    tint = if (on) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    stroke = if (on) 2.dp else 1.7.dp,
                )
                Text(
                    s.label,
                    color = if (on) TeddTokens.limeStrong else TeddTokens.inkMuted,
                    fontSize = 11.5.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
                // The count is shown as a raw integer with no formatting or cap. On the selected
                // tab it uses the lime colour at 65% alpha, so it reads fainter than the label.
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

/**
 * Compact floating action button with a plus icon.
 */
@Composable
fun FinanceCompactFab(onClick: () -> Unit) {
    // The remembered interaction source is paired with a null indication, so pressing the button
    // shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(TeddTokens.signatureGradient, CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TeddIcon("plus", size = 22.dp, tint = TeddTokens.onAction, stroke = 2.4.dp) }
}

/** Compact money text that respects hide-balance. */
@Composable
fun moneyM(n: Long, currency: String): String {
    // The hide flag comes from LocalHideBalance and not from a parameter, so this helper can only
    // be called from inside a composable. It passes false as the fourth argument, where the
    // switcher rows pass true.
    val hidden = LocalHideBalance.current
    return fmtMoneyMasked(n, currency, hidden, false)
}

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
    val hideBalance = LocalHideBalance.current
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The total card receives the whole accounts list and the same hide flag as the rows
        // below. Its figures therefore do not depend on which account is selected.
        FinanceTotalCard(accounts, hideBalance, Modifier.padding(bottom = 6.dp), true)

        Text(
            "Choisir un compte",
            color = TeddTokens.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        )

        // There is one row per account, in list order. Selection is matched by id against
        // selectedId, so a null or unknown id highlights no row; defaultAccountId works the same
        // way for the default marker. A plain loop inside a scrolling Column composes every
        // account at once.
        for (a in accounts) {
            val sel = a.id == selectedId
            val isDefault = a.id == defaultAccountId
            // This colour drives the selected row's tint and border and the icon tile's gradient,
            // which fades from the full colour to 66% alpha.
            val color = parseFinHex(a.color)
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
                        // onSelect runs before onDismiss, so the caller receives the id before the
                        // sheet closes. Tapping the row that is already selected still fires both
                        // calls.
                        onSelect(a.id); onDismiss()
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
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
                            Text("●", color = color, fontSize = 9.sp)
                        }
                    }
                    // The subtitle is built from the bank and last4. A bank B with last4 1234
                    // gives "B · ****1234". A bank with a blank last4 gives just B. A null bank
                    // gives "Mobile money" even when last4 is set. A non-null blank bank is kept
                    // as it is.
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
                        // Only the selected row offers this link. It passes just the id, so
                        // whether the default is set or cleared is up to the caller; the label
                        // only reflects isDefault. If onToggleDefault is null, the tap does
                        // nothing. Because the text has its own clickable, a tap on it does not
                        // also select the row or dismiss the sheet.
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
                // Every row uses the same sheet-wide hide flag, so all balances are masked or
                // shown together.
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
                    // Same order as selection: onCreate runs first, then onDismiss. The sheet
                    // itself creates nothing.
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

// Quick-add sheet for a new transaction: header, type selector, amount and description
// fields, category chips and the save button.
@Composable
fun FinanceQuickAddSheet(
    account: Finance_account,
    categories: List<Finance_category>,
    onDismiss: () -> Unit,
    onAdvanced: () -> Unit,
    onSave: (type: String, amount: Long, description: String, categoryId: String?) -> Unit,
) {
    // The form state lives only while this composable stays in composition. Each new entry starts
    // as an expense with an empty amount and an empty description.
    var type by remember { mutableStateOf("expense") }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Categories are limited to the current type and to rows whose is_deleted is 0. A transfer
    // gets an empty list. The list is recomputed when categories or type change.
    val visibleCats = remember(categories, type) { if (type == "transfer") emptyList() else categories.filter { it.type == type && it.is_deleted == 0L } }
    // catId is remembered with type as its key. Switching type therefore discards the previous
    // pick and preselects the first visible category, or null when there is none, as with a
    // transfer.
    var catId by remember(type) { mutableStateOf(visibleCats.firstOrNull()?.id) }
    // A comma is accepted as the decimal separator, and the value is then truncated to whole
    // units. "12,75" becomes 12.75 and then 12. "0,5" becomes 0, which makes the form invalid.
    // Text that does not parse falls back to 0, and a negative number also fails the check below.
    val amountValue = amount.replace(",", ".").toDoubleOrNull()?.toLong() ?: 0L
    val valid = amountValue > 0
    val t = TeddTokens
    // The symbol shown beside the amount is € for EUR, $ for USD, and F for any other currency
    // code.
    val ccyS = when (account.currency) {
        "EUR" -> "€"; "USD" -> "$"; else -> "F"
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, top = 4.dp, bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                Text("Nouvelle transaction", color = t.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(account.name, color = t.inkMuted, fontSize = 11.5.sp)
            }
            // The Avancé link calls onAdvanced and then onDismiss without any arguments, so
            // nothing typed here is passed on.
            Box(Modifier.clip(RoundedCornerShape(t.rSm)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onAdvanced(); onDismiss() }.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) { Text("Avancé →", color = t.limeStrong, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(14.dp))
        // Segmented type
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(t.surfaceSunken, RoundedCornerShape(t.rSm)).border(1.dp, t.line, RoundedCornerShape(t.rSm)).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top,
        ) {
            // A segment tap only sets type. That re-keys visibleCats and catId above, so the
            // category chips and the preselected chip follow immediately.
            listOf("expense" to "Dépense", "income" to "Entrée", "transfer" to "Transfert").forEach { (k, l) ->
                val on = type == k
                Box(Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(t.rXs)).background(if (on) t.surface else Color.Transparent, RoundedCornerShape(t.rXs)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { type = k }, contentAlignment = Alignment.Center) { Text(l, color = if (on) t.ink else t.inkMuted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Montant
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rMd)).background(t.surface, RoundedCornerShape(t.rMd)).border(1.dp, t.line, RoundedCornerShape(t.rMd)).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn under the field in the same Box, and only while amount
                // is empty. The field has no hint of its own.
                if (amount.isEmpty()) Text("0", color = t.inkSubtle, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono)
                // The field accepts any characters and filters nothing. Only amountValue decides
                // whether saving is enabled.
                BasicTextField(amount, { amount = it }, singleLine = true, textStyle = TextStyle(color = t.ink, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = LocalTeddFonts.current.mono, letterSpacing = (-0.6).sp), cursorBrush = SolidColor(t.limeStrong))
            }
            Text(ccyS, color = t.inkMuted, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(10.dp))
        // Description
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(t.rSm)).background(t.surface, RoundedCornerShape(t.rSm)).border(1.dp, t.line, RoundedCornerShape(t.rSm)).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (description.isEmpty()) Text("Description (ex. Marché)", color = t.inkSubtle, fontSize = 13.sp)
                BasicTextField(description, { description = it }, singleLine = true, textStyle = TextStyle(color = t.ink, fontSize = 13.sp), cursorBrush = SolidColor(t.limeStrong))
            }
        }
        // The chip row is skipped for transfers and when no category matches the type. catId was
        // seeded from the same list, so in that case it starts as null.
        if (type != "transfer" && visibleCats.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) {
                visibleCats.forEach { c ->
                    val cc = parseFinHex(c.color); val on = c.id == catId
                    // A selected chip takes the category colour at 12% alpha for its fill; copy
                    // takes alpha as its first parameter. The border and text use the full colour.
                    Row(Modifier.clip(RoundedCornerShape(t.rFull)).background(if (on) cc.copy(0.12f) else t.surface, RoundedCornerShape(t.rFull)).border(1.dp, if (on) cc else t.line, RoundedCornerShape(t.rFull)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { catId = c.id }.padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        TeddIcon(c.icon, size = 11.dp, tint = if (on) cc else t.inkMuted, strokeWidth = 2.dp)
                        Text(c.name, color = if (on) cc else t.ink, fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // The button's fill shows whether the form is valid: the gradient when amountValue is
        // above 0, and the flat line colour otherwise.
        val cta = if (valid) t.signatureGradient else SolidColor(t.line)
        // enabled = valid blocks taps on an invalid form. On save, the callback receives type, the
        // truncated whole amount, the description as typed (possibly empty) and catId, which is
        // null for transfers; onDismiss runs after it.
        Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(t.rMd)).background(cta, RoundedCornerShape(t.rMd)).clickable(enabled = valid, indication = null, interactionSource = remember { MutableInteractionSource() }) { onSave(type, amountValue, description, catId); onDismiss() }, contentAlignment = Alignment.Center) {
            Text("Enregistrer", color = t.onAction, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
