/*
 * Lists one account's transactions with search and filter chips. The type, period and category
 * filters and the search text all live in the caller and come back through callbacks. The tab only
 * derives the filtered, sorted list. Each row is drawn by TransactionRow, which uses
 * txSignedAmountFor and the selected account to decide the sign, the currency and the transfer
 * direction. On compact layouts a local flag caps the list until the user asks for all rows.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Transactions of the selected account, newest first, narrowed by type, period, category and a
 * search on the description. Tapping a row opens it for editing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TransactionsTab(
    txns: List<Finance_transaction>,
    categories: List<Finance_category>,
    accounts: List<Finance_account>,
    selectedId: String?,
    txFilter: TxFilter,
    onTxFilter: (TxFilter) -> Unit,
    txPeriod: TxPeriod,
    onTxPeriod: (TxPeriod) -> Unit,
    txCategoryId: String?,
    onTxCategory: (String?) -> Unit,
    search: String,
    onSearch: (String) -> Unit,
    compact: Boolean,
    onSeeAll: (() -> Unit)?,
    onSelect: (Finance_transaction) -> Unit,
) {
    // A null result from periodBounds means no date limit. Otherwise the pair gives the first and
    // last dates allowed.
    val bounds = periodBounds(txPeriod, TODAY_ISO)
    val q = search.trim()
    // The filters run lazily on a sequence and are collected once, after sorting.
    val shown = txns.asSequence()
        .filter { it.is_deleted == 0L }
        .filter { tx ->
            when (txFilter) {
                TxFilter.All -> true
                TxFilter.Expense -> tx.type == "expense"
                TxFilter.Income -> tx.type == "income"
                TxFilter.Transfer -> tx.type == "transfer"
            }
        }
        .filter { tx -> bounds == null || tx.date in bounds.first..bounds.second }
        .filter { tx -> txCategoryId == null || tx.cat_id == txCategoryId }
        .filter { tx -> q.isEmpty() || tx.description.orEmpty().contains(q, ignoreCase = true) }
        .sortedWith(compareByDescending<Finance_transaction> { it.date }.thenByDescending { it.created_at })
        .toList()
    Column(Modifier.fillMaxSize().padding(if (compact) TeddSpace.s3 else TeddSpace.s5), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        TeddField("Rechercher", search, onSearch, Modifier.fillMaxWidth(), placeholder = "Description…")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TxFilter.entries.forEach { f -> FilterChip(selected = f == txFilter, onClick = { onTxFilter(f) }, label = { Text(f.label) }) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TxPeriod.entries.forEach { p -> FilterChip(selected = p == txPeriod, onClick = { onTxPeriod(p) }, label = { Text(p.label) }) }
            // A category gets a chip only when it is not deleted and at least one transaction in
            // txns uses it.
            val used = categories.filter { c -> c.is_deleted == 0L && txns.any { it.cat_id == c.id } }
            used.forEach { c ->
                FilterChip(selected = c.id == txCategoryId, onClick = { onTxCategory(if (c.id == txCategoryId) null else c.id) }, label = { Text(c.name) })
            }
        }
        if (shown.isEmpty()) {
            TeddEmptyState("Aucune transaction", message = "Rien sur cette période avec ces filtres.")
        }
        // On a phone the list stops at 12 rows until "Tout voir" is tapped.
        var all by remember(txFilter, txPeriod, txCategoryId) { mutableStateOf(false) }
        // For example, with 30 matches on a phone, 12 rows are shown and the button reads "Tout
        // voir (30)".
        val rows = if (compact && !all) shown.take(12) else shown
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Rows are keyed by transaction id.
            items(rows, key = { it.id }) { tx -> TransactionRow(tx, categories, accounts, selectedId) { onSelect(tx) } }
        }
        // The button appears only when rows were cut off. It lifts the cap locally and also calls
        // onSeeAll when one was given.
        if (rows.size < shown.size) TeddButton("Tout voir (${shown.size})", onClick = { all = true; onSeeAll?.invoke() }, kind = TeddButtonKind.Ghost)
    }
}

/** One transaction: date, description, category or transfer side, and the signed amount. */
@Composable
private fun TransactionRow(
    tx: Finance_transaction,
    categories: List<Finance_category>,
    accounts: List<Finance_account>,
    accountId: String?,
    onClick: () -> Unit,
) {
    // The sign is computed for the account being viewed, so the same transfer can show as negative
    // on one account and positive on the other.
    val signed = txSignedAmountFor(tx, accountId)
    // The amount uses the viewed account's currency, and "XOF" is used when no account matches
    // accountId.
    val currency = accounts.firstOrNull { it.id == accountId }?.currency ?: "XOF"
    // A transfer that leaves this account shows "→ destination". Otherwise it shows "← source",
    // with "?" when that account is not in the list. Other types use loanTxMeta's label first,
    // then the category name, and may end up null.
    val side = when (tx.type) {
        "transfer" -> if (tx.account_id == accountId) "→ " + (accounts.firstOrNull { it.id == tx.to_account_id }?.name ?: "?")
            else "← " + (accounts.firstOrNull { it.id == tx.account_id }?.name ?: "?")
        else -> loanTxMeta(tx.type) ?: categories.firstOrNull { it.id == tx.cat_id }?.name
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp, horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tx.description?.takeIf { it.isNotBlank() } ?: "Sans description", color = TeddTokens.ink, style = TeddType.body, maxLines = 1)
            // listOfNotNull drops a missing day label, side or verdict, so the caption never shows
            // empty segments.
            Text(listOfNotNull(dayLabel(tx.date), side, verdictLabel(tx.verdict)).joinToString(" · "), color = TeddTokens.inkMuted, style = TeddType.caption)
        }
        // Only positive amounts get a "+". Zero gets no sign but shares the lime colour of
        // incoming amounts, because only negatives use ink.
        Text(
            (if (signed > 0) "+" else "") + money(signed, currency),
            color = if (signed < 0) TeddTokens.ink else TeddTokens.limeStrong, style = TeddType.bodyStrong,
        )
    }
}

/**
 * Maps the three Verdict constants to labels. Any other value, including null, returns null and is
 * left out of the caption.
 */
private fun verdictLabel(verdict: String?): String? = when (verdict) {
    Verdict.NEED -> "besoin"
    Verdict.MASTERED -> "désir maîtrisé"
    Verdict.IMPULSE -> "impulsion"
    else -> null
}
