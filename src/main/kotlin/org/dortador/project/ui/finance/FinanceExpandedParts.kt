/*
 * Builds the finance screen's Compose pieces: a side pane with the accounts, a hero card for one
 * account, the tab bar and the threshold badges. FinanceSidebar gives TeddSidePane two layouts.
 * The collapsed one is AccountsRail. The expanded one is FinanceSidebarContent, which stacks
 * FinanceTotalCard, one AccountRow per account, CategoryBreakdown and an XOF total with a hide
 * toggle. No state is kept here: selection, the default account and the hide flag arrive as
 * parameters, and every change leaves through a callback. Amounts are Long values in minor units,
 * shown through money, fmtMoney or TeddAmount.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.PaneRailItem
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddAmount
import org.dortador.project.ui.TeddAmountSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddFineProgress
import org.dortador.project.ui.ChipSize
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddPaneRail
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddCardShadow
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.today.currentMonthName

/** Finance's side pane, built on the shared TeddSidePane shell. Widths: default, minimum, maximum. */
private val FINANCE_PANE = PaneSpec("finance.accounts", 288.dp, 240.dp, 440.dp)

/**
 * With no defaultAccountId, no account counts as default. The default onToggleDefault does
 * nothing, so the "Définir par défaut" link still shows on the selected tile but has no effect.
 */
@Composable
fun FinanceSidebar(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    monthTxns: List<Finance_transaction>,
    categories: List<Finance_category>,
    hideBalance: Boolean,
    onToggleHide: () -> Unit,
    onCreateAccount: () -> Unit,
    defaultAccountId: String? = null,
    onToggleDefault: (String) -> Unit = {},
) {
    // TeddSidePane receives the pane spec and the expanded content, and passes an expand callback
    // into collapsedContent, which the rail needs to open the pane.
    TeddSidePane(
        FINANCE_PANE,
        collapsedContent = { expand -> AccountsRail(accounts, selectedId, onSelect, expand) },
    ) {
        // The arguments are positional and must follow FinanceSidebarContent's parameter order.
        // selectedId and defaultAccountId are both String?, and onSelect and onToggleDefault are
        // both (String) -> Unit, so swapping either pair would still compile.
        FinanceSidebarContent(
            accounts,
            hideBalance,
            onCreateAccount,
            selectedId,
            defaultAccountId,
            onSelect,
            onToggleDefault,
            monthTxns,
            categories,
            onToggleHide,
        )
    }
}

/**
 * This mapping affects display only; callers keep the raw code for filtering. For example, "XOF"
 * becomes "FCFA", and any other code such as "EUR" comes back unchanged.
 */
fun currencyLabel(currency: String): String = when (currency) {
    "XOF" -> "FCFA"
    else -> currency
}

// Account tiles
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
internal fun AccountRow(
    account: Finance_account,
    active: Boolean,
    onClick: () -> Unit,
    isDefault: Boolean = false,
    onToggleDefault: (() -> Unit)? = null,
) {
    // The shadow, the click surface and the border all share one shape, so their corners match.
    // The modifier order matters: the shadow comes before the click background, and the padding
    // comes last so the content sits inside the border. An active tile passes Surface for both
    // teddClickable colours, while an inactive one passes Transparent and SurfaceSunken.
    val tileShape = RoundedCornerShape(TeddTokens.rMd)
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (active) Modifier.teddCardShadow(shape = tileShape) else Modifier)
            .teddClickable(onClick, tileShape,
                if (active) TeddTokens.Surface else Color.Transparent,
                if (active) TeddTokens.Surface else TeddTokens.SurfaceSunken)
            .then(if (active) Modifier.border(1.dp, TeddTokens.Line, tileShape) else Modifier)
            .padding(horizontal = TeddSpace.s3, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            // glyph tile
            Box(
                Modifier.size(36.dp)
                    .background(TeddTokens.SurfaceSunken, RoundedCornerShape(TeddTokens.rSm)),
                contentAlignment = Alignment.Center,
            ) { TeddIcon(account.icon, size = 18.dp, tint = TeddTokens.InkMuted) }

            // The weight makes the name column take the spare width, so the balance on the right
            // keeps its full size and a long name is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(7.dp).background(parseFinHex(account.color), CircleShape))
                    Text(
                        account.name, style = TeddType.label, color = TeddTokens.Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The bank name is followed by the masked last4 when there is one. Bank "BQ" with
                // last4 "1234" gives "BQ · ····1234", and bank "BQ" with a null last4 gives "BQ".
                // A null bank shows "Mobile money" whatever last4 holds.
                val sub = if (account.bank != null)
                    account.bank + (account.last4?.let { " · ····$it" } ?: "")
                else "Mobile money"
                Text(sub, style = TeddType.caption, color = TeddTokens.InkMuted,
                    maxLines = 1)
            }

            // The balance is formatted in the account's own currency, not converted.
            Text(
                money(account.balance, account.currency),
                style = TeddType.mono.copy(fontWeight = FontWeight(500)),
                color = TeddTokens.Ink, maxLines = 1,
            )
        }

        // Ligne "défaut" : tag si c'est le compte par défaut + lien pour (dé)signer.
        if (onToggleDefault != null && active) {
            // This row only appears on the selected tile, and only when a toggle callback was
            // given.
            Row(
                Modifier.padding(start = 48.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                if (isDefault) {
                    TeddTag("Compte par défaut", tone = TeddTagTone.Brand)
                }
                // Both labels call the same onToggleDefault, so the caller decides whether a press
                // sets or clears the default.
                Text(
                    if (isDefault) "Retirer" else "Définir par défaut",
                    style = TeddType.caption, color = TeddTokens.InkMuted,
                    modifier = Modifier.teddClickable(onToggleDefault)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/**
 * Totals the transactions per category and lists the five largest categories
 * with their share and amount.
 */
@Composable
fun CategoryBreakdown(txns: List<Finance_transaction>, categories: List<Finance_category>) {
    // Transactions with a null cat_id are dropped by mapNotNull, and each remaining group sums
    // amount regardless of type. remember recomputes only when txns changes.
    val byCat = remember(txns) {
        txns.groupBy { it.cat_id }.mapNotNull { (id, list) -> id?.let { it to list.sumOf { t -> t.amount } } }.toMap()
    }
    // The total is at least 1 so the share division can never divide by zero. An empty map also
    // leaves top empty, so no row uses this floor.
    val total = byCat.values.sum().coerceAtLeast(1L)
    // The sort is stable, so tied categories keep their groupBy order before the cut to five.
    val top = byCat.entries.sortedByDescending { it.value }.take(5)
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = TeddSpace.S1), verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        if (top.isEmpty()) {
            Text("Aucune dépense ce mois.", style = TeddType.caption, color = TeddTokens.inkMuted)
        } else {
            top.forEach { (catId, amt) ->
                val cat = categories.firstOrNull { it.id == catId } ?: return@forEach
                // Take amt 25_000 and total 100_000: share is 0.25, shown as "25 %". toInt
                // truncates, so 0.339 shows "33 %", and the displayed percentages need not add up
                // to 100.
                val share = (amt.toDouble()/total).toFloat()
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(parseFinHex(cat.color), CircleShape))
                        Text(cat.name, style = TeddType.label.copy(fontWeight = FontWeight.W400), color = TeddTokens.ink, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${(share*100).toInt()} %", style = TeddType.monoSm, color = TeddTokens.inkMuted)
                        // Every category amount is formatted with "XOF", whatever currency the
                        // transactions are in.
                        Text(money(amt, "XOF", true), style = TeddType.monoSm, color = TeddTokens.ink)
                    }
                    TeddFineProgress(fraction = share, height = 4.dp)
                }
            }
        }
    }
}

// Hero card for one account: its balance, its totals for the current month and a short activity sparkline.
@Composable
fun FinanceHero(
    account: Finance_account?,
    txns: List<Finance_transaction>,
    onEditAccount: () -> Unit,
) {
    val currency = account?.currency ?: "XOF"
    // The month range is inclusive at both ends. Soft-deleted transactions (is_deleted not 0) are
    // excluded.
    val monthTxns = txns.filter { it.date in MONTH_START..MONTH_END && it.is_deleted == 0L }
    // Only the shown account's transactions count here. With no account, account?.id is null and
    // the comparison is made against null.
    val monthIn = monthTxns.filter { it.type == "income" && it.account_id == account?.id }.sumOf { it.amount }
    val monthOut = monthTxns.filter { it.type == "expense" && it.account_id == account?.id }.sumOf { it.amount }
    val month = currentMonthName()

    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = TeddSpace.S8, top = TeddSpace.S8, end = TeddSpace.S8, bottom = TeddSpace.S5,
        ),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S6),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
        ) {
            // With bank "bq" and last4 "1234", the line reads "BQ · ····1234". listOfNotNull drops
            // the masked part when last4 is null, and with no account the line reads "MOBILE
            // MONEY".
            Text(
                text = listOfNotNull(account?.bank ?: "Mobile money", account?.last4?.let { "····$it" })
                    .joinToString(" · ").uppercase(),
                style = TeddType.monoSm, color = TeddTokens.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = account?.name ?: "Aucun compte",
                    style = TeddType.title1, color = TeddTokens.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The edit button is only offered when there is an account to edit.
                if (account != null) {
                    TeddIconButton(onClick = onEditAccount) {
                        Icon(Icons.Outlined.Edit, contentDescription = "Modifier le compte")
                    }
                }
            }
            Spacer(Modifier.height(TeddSpace.S1))
            // With no account, the balance shows 0 in the fallback currency, labelled FCFA.
            TeddAmount(
                minorAmount = account?.balance ?: 0L,
                currency = currencyLabel(currency),
                size = TeddAmountSize.Lg,
            )
            if (account != null) {
                Spacer(Modifier.height(TeddSpace.S1))
                // includeBalance adds the min/max chip as well as any under/over flags.
                AccountThresholdBadges(account = account, includeBalance = true)
            }
        }
        // With 150_000 in and 40_000 out, the three stats read +150_000, -40_000 and a signed net
        // of +110_000.
        FinStat(label = "Entrées · $month", value = monthIn, currency = currency, signed = true)
        // Outgoings are passed negated, so they render negative without the signed flag.
        FinStat(label = "Sorties · $month", value = -monthOut, currency = currency)
        FinStat(label = "Net · $month", value = monthIn - monthOut, currency = currency, signed = true)
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1),
            horizontalAlignment = Alignment.End,
        ) {
            Text("14 derniers jours", style = TeddType.caption, color = TeddTokens.inkMuted)
            // The sparkline gets the unfiltered txns plus the account id, not the month-filtered
            // list.
            AccountSparkline(accountTxns = txns, currentAccountId = account?.id)
        }
    }
}

// Caption label over an amount in the given currency.
@Composable private fun FinStat(label: String, value: Long, currency: String, signed: Boolean = false) {
    // The currency code goes through currencyLabel before display, and signed is passed straight
    // to TeddAmount.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = TeddTokens.inkMuted, maxLines = 1, style = TeddType.caption)
        TeddAmount(value, currency = currencyLabel(currency), signed = signed)
    }
}

// Reusable stat block — uppercase label over value, optional highlight surface.
@Composable fun FinStatBlock(label: String, value: String, color: Color, highlight: Boolean = false) {
    // Only the highlighted block gets the clip, background and border, all on one rSm shape. Both
    // branches use the same 12×8 padding, so the text stays in place when the highlight toggles.
    val mod = if (highlight)
        Modifier.clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    else
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
    Column(modifier = mod, verticalArrangement = Arrangement.Top) {
        Text(
            label.uppercase(),
            color = TeddTokens.inkMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Tab bar of the finance screen: the finance tabs with their counts, plus an add button
// shown on the transactions tab.
@Composable
fun FinanceTabBar(
    tab: FinanceTab,
    onTabChange: (FinanceTab) -> Unit,
    txnCount: Int,
    listsCount: Int,
    assetsCount: Int = 0,
    simulationsCount: Int = 0,
    onAddClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TeddSpace.s8),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when covers every FinanceTab entry, so adding an entry fails to compile until it
        // gets a count. Dashboard's count is null.
        TeddTabs(
            tabs = FinanceTab.entries.map { t ->
                TeddTab(
                    id = t.key,
                    label = t.label,
                    count = when (t) {
                        FinanceTab.Transactions -> txnCount
                        FinanceTab.Lists -> listsCount
                        FinanceTab.Patrimoine -> assetsCount
                        FinanceTab.Simulation -> simulationsCount
                        FinanceTab.Dashboard -> null
                    },
                )
            },
            selected = tab.key,
            onSelect = remember(onTabChange) {
                { key: String ->
                    val selected = FinanceTab.entries.firstOrNull { it.key == key }
                    // A key that matches no FinanceTab is ignored.
                    if (selected != null) onTabChange(selected)
                }
            },
        )
        Spacer(Modifier.weight(1f))
        // The add button only exists on the transactions tab.
        if (tab == FinanceTab.Transactions) {
            TeddButton(
                label = "Ajouter",
                onClick = onAddClick,
                kind = TeddButtonKind.Primary,
                icon = "plus",
                kbd = "N",
            )
        }
    }
}

// Tab button: draws an icon, a label and a count badge, and calls onClick when tapped.
@Composable
fun TabButton(
    tab: FinanceTab, current: FinanceTab, count: Int, onClick: () -> Unit,
) {
    // The tab is drawn as selected only when it equals current, which drives the icon tint, text
    // weight and colour.
    val on = tab == current
    // indication = null means the click shows no press indication. The interaction source is
    // remembered so it survives recomposition.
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
        // The last two arguments switch between the ink and muted tints and between 2.dp and
        // 1.6.dp for the selected and unselected states.
        TeddIcon(
            tab.icon, Modifier, 13.dp,
            if (on) TeddTokens.ink else TeddTokens.inkMuted, if (on) 2.dp else 1.6.dp,
        )
        Text(
            tab.label,
            color = if (on) TeddTokens.ink else TeddTokens.inkMuted,
            fontSize = 13.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
        )
        // The count badge is always drawn, including when the count is 0.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        ) { Text(count.toString(), color = TeddTokens.inkMuted, fontSize = 10.5.sp) }
    }
}

// The sidebar's account rail, which maps accounts to selectable rail items, and
// two small helpers: a balance-visibility eye icon and a no-op selection handler.

@Composable
internal fun AccountsRail(
    accounts: List<Finance_account>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    expand: () -> Unit,
) {
    // Each account becomes one rail item, using the account's id, name and icon, in list order.
    TeddPaneRail(expand, accounts.map { a ->
        val selected = a.id == selectedId
        // Keying remember on onSelect and the account keeps each item's click lambda stable
        // between recompositions.
        val onClick = remember(onSelect, a) { { onSelect(a.id) } }
        PaneRailItem(a.id, a.name, a.icon, selected, onClick = onClick)
    }, "les comptes")
}

/**
 * Shows "eye-off" while balances are hidden and "eye" otherwise.
 */
@Composable
internal fun HideBalanceIcon(hideBalance: Boolean) {
    TeddIcon(if (hideBalance) "eye-off" else "eye", size = 16.dp, tint = TeddTokens.inkMuted)
}

/**
 * Matches the (String) -> Unit shape of onSelect and ignores the id.
 */
private fun onSelectNoOp(id: String) {}

/**
 * Contenu de la sidebar finance : card totaux + liste des comptes +
 * dépenses du mois par catégorie + total en FCFA avec toggle du solde.
 */
@Composable
private fun FinanceSidebarContent(
    accounts: List<Finance_account>,
    hideBalance: Boolean,
    onCreateAccount: () -> Unit,
    selectedId: String?,
    defaultAccountId: String?,
    onSelect: (String) -> Unit,
    onToggleDefault: (String) -> Unit,
    monthTxns: List<Finance_transaction>,
    categories: List<Finance_category>,
    onToggleHide: () -> Unit,
) {
    // The single weighted column fills the height, which lets the spacer further down push the
    // total to the bottom.
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
        ) {
            // The total card receives every account, plus the hide flag so it can mask its
            // figures.
            FinanceTotalCard(accounts, hideBalance = hideBalance)

            // Header COMPTES + création inline
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "COMPTES",
                        color = TeddTokens.inkMuted,
                        style = TeddType.overline,
                        modifier = Modifier.weight(1f).padding(start = TeddSpace.s1),
                    )
                    TeddIconButton(
                        onClick = onCreateAccount,
                        size = 28.dp,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                }
                // Each row gets its own closures over its account id. Because active is id ==
                // selectedId, only the selected tile shows the default controls.
                accounts.forEach { a ->
                    AccountRow(
                        account = a, active = a.id == selectedId, onClick = { onSelect(a.id) },
                        isDefault = a.id == defaultAccountId, onToggleDefault = { onToggleDefault(a.id) },
                    )
                }
            }

            // Catégories
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                Text(
                    "DÉPENSES DU MOIS, PAR CATÉGORIE",
                    color = TeddTokens.inkMuted,
                    style = TeddType.overline,
                    modifier = Modifier.padding(start = TeddSpace.s1),
                )
                // The breakdown uses the monthTxns passed in and does not filter them by date
                // itself.
                CategoryBreakdown(monthTxns, categories)
            }

            // The weighted spacer takes up the leftover height, keeping the total row at the
            // bottom of the pane.
            Spacer(Modifier.weight(1f))

            // Total FCFA + toggle cacher / afficher solde
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Total en FCFA",
                        color = TeddTokens.inkMuted,
                        style = TeddType.caption,
                    )
                    // Only non-deleted XOF accounts are summed, with no conversion. XOF 100_000,
                    // XOF 50_000 and EUR 200 give 150_000.
                    val totalXof = accounts.filter { it.currency == "XOF" && it.is_deleted == 0L }.sumOf { it.balance }
                    // While hidden, fixed bullets replace the amount, so its length is not shown.
                    if (hideBalance) {
                        Text("• • • • •", color = TeddTokens.ink, style = TeddType.amount)
                    } else {
                        TeddAmount(totalXof)
                    }
                }
                // active mirrors the hide flag, and pressing the button hands the flip to the
                // caller through onToggleHide.
                TeddIconButton(
                    onClick = onToggleHide,
                    active = hideBalance,
                ) {
                    Icon(
                        if (hideBalance) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

/** Flags an account whose balance is under its low threshold or over its high one. */
@Composable
internal fun AccountThresholdBadges(
    account: Finance_account,
    includeBalance: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val low = account.low_threshold
    val high = account.high_threshold
    // Both checks are strict, so a balance equal to a threshold raises no flag, and a null
    // threshold never flags. Each check runs on its own, so both flags can show at once when low
    // is above high.
    val under = low != null && account.balance < low
    val over = high != null && account.balance > high
    // Nothing is composed when there is nothing to flag and no balance chip was asked for. With
    // includeBalance true and no thresholds, an empty Row is still composed.
    if (!under && !over && !includeBalance) return
    val size = if (compact) ChipSize.Sm else ChipSize.Md
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        // With low 10_000 and high 500_000, the chip reads "min …" and "max …" joined by " · ".
        // Either part is left out when its threshold is null.
        if (includeBalance && (low != null || high != null)) {
            TeddChip(listOfNotNull(low?.let { "min " + fmtMoney(it, account.currency, true) }, high?.let { "max " + fmtMoney(it, account.currency, true) }).joinToString(" · "), size = size)
        }
        if (under) TeddChip("Sous le seuil", color = TeddTokens.danger, size = size)
        if (over) TeddChip("Au-dessus du seuil", color = TeddTokens.limeStrong, size = size)
    }
}
