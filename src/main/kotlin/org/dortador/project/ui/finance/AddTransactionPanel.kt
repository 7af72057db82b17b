/*
 * Shows a form dialog that adds a transaction on one account or edits an existing one, with its
 * state seeded from editing and reset when editing changes. Validity is computed again on each
 * recomposition from the parsed amount and, for transfers, the chosen target. A transfer shows a
 * picker over the other live accounts; other types show a category picker limited to that type and
 * a field to create a category. Category creation runs in a coroutine through
 * AddTransactionCategoryCreate, which receives the same type and category states the form reads.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Finance_account
import com.valriza.db.Finance_category
import com.valriza.db.Finance_transaction
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace

/**
 * Keys are what onSave receives; labels are only displayed.
 */
private val TX_TYPES = listOf("expense" to "Dépense", "income" to "Entrée", "transfer" to "Transfert")

/**
 * Adds a transaction on [account], or edits [editing]. onSave receives the date, type, amount,
 * description, category, target account (transfers) and a fund (none here).
 */
@Composable
fun AddTransactionPanel(
    account: Finance_account,
    accounts: List<Finance_account>,
    categories: List<Finance_category>,
    onDismiss: () -> Unit,
    onSave: (String, String, Long, String?, String?, String?, String?) -> Unit,
    editing: Finance_transaction? = null,
    onDelete: (() -> Unit)? = null,
    onCreateCategory: suspend (String, String) -> String?,
) {
    // Tied to this composition; the category creation launched below runs in it.
    val scope = rememberCoroutineScope()
    // Unknown stored types fall back to "expense", so the strict label lookup in the type picker
    // always finds a match. Type and category are kept as state objects, not delegates, so they
    // can be passed to AddTransactionCategoryCreate.
    val typeState = remember(editing) { mutableStateOf(editing?.type?.takeIf { t -> TX_TYPES.any { it.first == t } } ?: "expense") }
    val catIdState = remember(editing) { mutableStateOf(editing?.cat_id ?: "") }
    var amount by remember(editing) { mutableStateOf(editing?.amount?.toString() ?: "") }
    var date by remember(editing) { mutableStateOf(editing?.date ?: TODAY_ISO) }
    var description by remember(editing) { mutableStateOf(editing?.description ?: "") }
    // Null until a target is picked, which keeps a transfer from being confirmed.
    var toAccountId by remember(editing) { mutableStateOf(editing?.to_account_id) }
    var newCategory by remember(editing) { mutableStateOf("") }
    val type = typeState.value
    val value = parseAmount(amount)
    // Deleted accounts and the source account are left out, so a transfer cannot target its own
    // account.
    val others = accounts.filter { it.is_deleted == 0L && it.id != account.id }
    // For example, "0" parses to 0 and is invalid, and a transfer of 500 with no target is also
    // invalid.
    val valid = value != null && value > 0 && (type != "transfer" || toAccountId != null)
    // The amount's 0L fallback is never reached when confirm is enabled. The category is dropped
    // for transfers and the target for other types, so stale values from a previous type are not
    // saved. The last argument, the fund, is always null.
    FinanceFormDialog(
        title = (if (editing == null) "Nouvelle transaction" else "Modifier la transaction") + " · " + account.name,
        onDismiss = onDismiss,
        confirmEnabled = valid,
        onConfirm = {
            onSave(
                date, type, value ?: 0L, description.trim().ifBlank { null },
                catIdState.value.ifBlank { null }?.takeIf { type != "transfer" },
                toAccountId.takeIf { type == "transfer" }, null,
            )
        },
        extraActions = { if (onDelete != null) TeddButton("Supprimer", onClick = onDelete, kind = TeddButtonKind.Danger) },
    ) {
        // Choosing a different type clears the category, because categories are listed per type.
        FinanceChoice("Type", TX_TYPES.map { it.first }, type, { k -> TX_TYPES.first { it.first == k }.second }) { if (it != typeState.value) catIdState.value = ""; typeState.value = it }
        FinanceAmountField("Montant (${account.currency})", amount, { amount = it })
        TeddDateField("Date", date, { date = it }, Modifier.fillMaxWidth(), clearable = false)
        TeddField("Description", description, { description = it }, Modifier.fillMaxWidth())
        if (type == "transfer") {
            // With no target yet, "" is the current value and matches no listed account.
            FinanceChoice("Vers le compte", others.map { it.id }, toAccountId ?: "", { id -> others.firstOrNull { it.id == id }?.name ?: id }) { toAccountId = it }
        } else {
            val cats = categories.filter { it.is_deleted == 0L && it.type == type }.sortedBy { it.order_index }
            // The leading "" option stands for no category and is labeled "Sans catégorie".
            FinanceChoice("Catégorie", listOf("") + cats.map { it.id }, catIdState.value, { id -> cats.firstOrNull { it.id == id }?.name ?: "Sans catégorie" }) { catIdState.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Bottom) {
                TeddField("Nouvelle catégorie", newCategory, { newCategory = it }, Modifier.weight(1f))
                // The field is cleared only after createCategory returns.
                TeddButton("Créer", enabled = newCategory.isNotBlank(), onClick = {
                    val create = AddTransactionCategoryCreate(onCreateCategory, newCategory, typeState, catIdState)
                    scope.launch { create.createCategory(); newCategory = "" }
                })
            }
        }
    }
}
