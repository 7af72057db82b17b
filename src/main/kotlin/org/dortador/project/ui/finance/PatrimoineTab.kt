/*
 * Draws the wealth tab and the two dialogs that edit it. PatrimoineTab keeps only live assets and
 * sums their values per currency for the header. It then draws one card per asset, with a count of
 * its saved valuations, and hands the loans to LoansSection. AssetEditor and AssetValuationDialog
 * each hold their form fields as local state and pass only the parsed values to onSave. Both use
 * FinanceFormDialog, so saving or cancelling is left to the caller.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Asset
import com.valriza.db.Asset_valuation
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Patrimoine tab: the declared assets with their last known value, then the loans. */
@Composable
fun PatrimoineTab(
    assets: List<Asset>,
    valuations: List<Asset_valuation>,
    loans: List<Loan>,
    payments: List<Loan_payment>,
    currency: String,
    compact: Boolean,
    onAddAsset: () -> Unit,
    onEditAsset: (Asset) -> Unit,
    onValueAsset: (Asset) -> Unit,
    onDeleteAsset: (Asset) -> Unit,
    onAddLoan: () -> Unit,
    onEditLoan: (Loan) -> Unit,
    onRepayLoan: (Loan) -> Unit,
    onViewLoanPayments: (Loan) -> Unit,
    onDeleteLoan: (Loan) -> Unit,
) {
    // Assets that are soft-deleted or archived are dropped, and the rest follow order_index. The
    // header totals, the empty card and the card list all read this same list, so they always
    // agree.
    val live = assets.filter { it.is_deleted == 0L && it.archived == 0L }.sortedBy { it.order_index }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (compact) TeddSpace.s4 else TeddSpace.s6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Biens", color = TeddTokens.ink, style = TeddType.title2)
                // Totals are summed per currency so that amounts in different currencies never mix.
                val totals = live.groupBy { it.currency }.map { (cur, list) -> fmtMoney(list.sumOf { it.value_ ?: 0L }, cur) }
                if (totals.isNotEmpty()) Text(totals.joinToString(" · "), color = TeddTokens.inkMuted, style = TeddType.body)
            }
            TeddButton("Nouveau bien", onClick = onAddAsset, leadingIcon = PatrimoineTabSlots.addAssetIcon)
        }
        // The empty card replaces the asset cards but not the loans below it.
        if (live.isEmpty()) {
            TeddCard(Modifier.fillMaxWidth(), content = PatrimoineTabSlots.emptyAssetsCard)
        }
        live.forEach { asset ->
            val kind = AssetKind.of(asset.kind)
            // Only non-deleted valuations are counted, and the caption shows the count only when
            // it is above one. With 3 valuations the caption reads "… · 3 valeurs", and with a
            // single valuation nothing is added.
            val history = valuations.count { it.asset_id == asset.id && it.is_deleted == 0L }
            TeddCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the name column does the same as the value icon: it opens the
                    // valuation flow for this asset.
                    Column(Modifier.weight(1f).clickable { onValueAsset(asset) }) {
                        Text(asset.name, color = TeddTokens.ink, style = TeddType.bodyStrong)
                        Text(
                            kind.label + (asset.valued_at?.let { " · constatée le ${fmtDateShort(it)}" } ?: "") +
                                (if (history > 1) " · $history valeurs" else ""),
                            color = TeddTokens.inkMuted, style = TeddType.caption,
                        )
                    }
                    // Each asset is formatted in its own currency, not in the tab's currency
                    // parameter. The tab's currency is only forwarded to the loans section.
                    Text(money(asset.value_, asset.currency), color = TeddTokens.ink, style = TeddType.bodyStrong)
                    TeddIconButton(onClick = { onValueAsset(asset) }, icon = PatrimoineTabSlots.valueAssetIcon)
                    TeddIconButton(onClick = { onEditAsset(asset) }, icon = PatrimoineTabSlots.editAssetIcon)
                    TeddIconButton(onClick = { onDeleteAsset(asset) }, icon = PatrimoineTabSlots.deleteAssetIcon)
                }
            }
        }
        // The loans section receives the full loan and payment lists with no filtering here.
        LoansSection(loans, payments, currency, onAddLoan, onEditLoan, onRepayLoan, onViewLoanPayments, onDeleteLoan)
    }
}

/** Creates or edits an asset: name, kind, currency, current value, purchase price and date, note. */
@Composable
fun AssetEditor(
    asset: Asset?,
    currency: String,
    onDismiss: () -> Unit,
    onSave: (name: String, kind: String, currency: String, value: Long?, price: Long?, acquired: String?, note: String?) -> Unit,
) {
    // Every field is remembered with asset as its key, so opening the editor on another asset, or
    // switching from "new" to "edit", resets all fields instead of keeping the previous input.
    var name by remember(asset) { mutableStateOf(asset?.name ?: "") }
    var kind by remember(asset) { mutableStateOf(AssetKind.of(asset?.kind)) }
    // A new asset starts in the tab's default currency, and an existing one keeps its own.
    var cur by remember(asset) { mutableStateOf(asset?.currency ?: currency) }
    // Stored Long amounts are edited as text, and parseAmount turns them back into numbers on
    // save.
    var value by remember(asset) { mutableStateOf(asset?.value_?.toString() ?: "") }
    var price by remember(asset) { mutableStateOf(asset?.purchase_price?.toString() ?: "") }
    var acquired by remember(asset) { mutableStateOf(asset?.acquired_date ?: "") }
    var note by remember(asset) { mutableStateOf(asset?.note ?: "") }
    // Only a non-blank name is needed to confirm. Value, price, date and note may all be empty.
    FinanceFormDialog(
        title = if (asset == null) "Nouveau bien" else "Modifier le bien",
        onDismiss = onDismiss,
        confirmEnabled = name.isNotBlank(),
        onConfirm = {
            onSave(name.trim(), kind.key, cur, parseAmount(value), parseAmount(price), acquired.ifBlank { null }, note.trim().ifBlank { null })
        },
    ) {
        TeddField("Désignation", name, { name = it }, Modifier.fillMaxWidth(), placeholder = "Maison de Bamako, or…")
        FinanceChoice("Nature", AssetKind.entries, kind, { it.label }) { kind = it }
        // Only three currencies are offered. An asset stored with another code keeps it in cur
        // until a listed one is picked.
        FinanceChoice("Devise", listOf("XOF", "EUR", "USD"), cur, { it }) { cur = it }
        FinanceAmountField("Valeur actuelle", value, { value = it })
        FinanceAmountField("Prix d'achat", price, { price = it })
        TeddDateField("Date d'acquisition", acquired, { acquired = it }, Modifier.fillMaxWidth(), placeholder = "Inconnue")
        TeddField("Note", note, { note = it }, Modifier.fillMaxWidth())
    }
}

/** Records a new known value of an asset; the earlier values are listed under the form. */
@Composable
fun AssetValuationDialog(
    asset: Asset,
    history: List<Asset_valuation>,
    onDismiss: () -> Unit,
    onSave: (value: Long, date: String, note: String?) -> Unit,
) {
    // The state is keyed by asset.id, so valuing a different asset starts from an empty value and
    // today's date.
    var value by remember(asset.id) { mutableStateOf("") }
    var date by remember(asset.id) { mutableStateOf(TODAY_ISO) }
    var note by remember(asset.id) { mutableStateOf("") }
    // The amount is parsed again on every recomposition, and this one result both enables the
    // button and feeds onSave.
    val amount = parseAmount(value)
    FinanceFormDialog(
        title = "Valeur de « ${asset.name} »",
        onDismiss = onDismiss,
        confirmLabel = "Constater",
        confirmEnabled = amount != null && date.isNotBlank(),
        onConfirm = { amount?.let { onSave(it, date, note.trim().ifBlank { null }) } },
    ) {
        FinanceAmountField("Valeur", value, { value = it })
        // The date cannot be cleared, and its upper bound is today, which matches the non-blank
        // date that confirmEnabled requires.
        TeddDateField("Date", date, { date = it }, Modifier.fillMaxWidth(), clearable = false, maxIso = TODAY_ISO)
        TeddField("Note", note, { note = it }, Modifier.fillMaxWidth())
        if (history.isNotEmpty()) {
            Text("Historique", color = TeddTokens.ink, style = TeddType.label)
            // Sorting the date strings in descending order lists the newest valuation first. This
            // holds when the dates are ISO yyyy-mm-dd strings, which order the same way as time.
            history.sortedByDescending { it.date }.forEach { v ->
                Row(Modifier.fillMaxWidth()) {
                    Text(fmtDateShort(v.date), color = TeddTokens.inkMuted, style = TeddType.caption, modifier = Modifier.weight(1f))
                    Text(fmtMoney(v.value_, asset.currency), color = TeddTokens.ink, style = TeddType.caption)
                }
            }
        }
    }
}
