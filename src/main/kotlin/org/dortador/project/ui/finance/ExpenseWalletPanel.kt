/*
 * Shows a dialog listing the live payments of one expense list item, with a form below that either
 * adds a payment or edits the tapped one. The form fields live in state remembered under item.id,
 * so opening another item resets them. Tapping a row copies that entry into the fields and sets
 * editing. That switches the confirm label, shows the "Nouvelle ligne" action and hides the
 * pay-now option. SaveExpenseAction and ClearExpenseAction receive the same state holders, and the
 * caller's callbacks do the writes.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.valriza.db.Expense_entry
import com.valriza.db.Expense_list_item
import com.valriza.db.Finance_account
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The wallet of a list item: the payments made towards it. An entry is noted only, or paid at once
 * from an account (which writes the transaction). Tapping an entry loads it in the form to edit it.
 */
@Composable
fun ExpenseWalletPanel(
    item: Expense_list_item,
    entries: List<Expense_entry>,
    currency: String,
    accounts: List<Finance_account>,
    selectedAccountId: String?,
    onAdd: (String, Long, String) -> Unit,
    onAddPaid: (String, Long, String, String) -> Unit,
    onUpdate: (Expense_entry, String, Long, String) -> Unit,
    onDelete: (Expense_entry) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null value means add mode, and an entry here means that entry is being edited.
    val editing = remember(item.id) { mutableStateOf<Expense_entry?>(null) }
    val label = remember(item.id) { mutableStateOf("") }
    val amount = remember(item.id) { mutableStateOf("") }
    val date = remember(item.id) { mutableStateOf(TODAY_ISO) }
    val payNow = remember(item.id) { mutableStateOf(false) }
    // The default account is computed once per item: selectedAccountId first, otherwise the first
    // account in the list passed in.
    val accountId = remember(item.id) { mutableStateOf(selectedAccountId ?: accounts.firstOrNull()?.id) }
    // Text that cannot be parsed counts as 0, which keeps canSave false.
    val amountValue = parseAmount(amount.value) ?: 0L
    // Saving needs a non-blank label and an amount above 0. A new pay-now entry also needs an
    // account, but an edit does not. For example, label "Acompte" with an empty amount gives 0, so
    // the button stays disabled.
    val canSave = label.value.isNotBlank() && amountValue > 0 && (!payNow.value || accountId.value != null || editing.value != null)
    // The action gets the callbacks together with the state holders, so it can read and reset the
    // form when it runs.
    val save = SaveExpenseAction(canSave, onUpdate, amountValue, onAddPaid, onAdd, date, editing, accountId, label, payNow, amount)
    val clear = ClearExpenseAction(editing, label, amount, date)
    // Deleted entries are dropped and the rest are ordered by order_index, and this one list feeds
    // both the paid total and the rows.
    val live = entries.filter { it.is_deleted == 0L }.sortedBy { it.order_index }
    FinanceFormDialog(
        title = "Portefeuille · ${item.name}",
        onDismiss = onDismiss,
        confirmLabel = if (editing.value != null) "Enregistrer" else "Ajouter",
        confirmEnabled = canSave,
        onConfirm = save,
        extraActions = { if (editing.value != null) TeddButton("Nouvelle ligne", onClick = clear, kind = TeddButtonKind.Ghost) },
    ) {
        // The paid total adds every live entry, whether it is only noted or linked to a
        // transaction.
        Text(
            "Prévu ${fmtMoney(item.planned, currency)} · versé ${fmtMoney(live.sumOf { it.amount }, currency)}",
            color = TeddTokens.inkMuted, style = TeddType.body,
        )
        live.forEach { e ->
            Row(Modifier.fillMaxWidth().clickable {
                // Only the label, amount and date are loaded. A missing date falls back to
                // TODAY_ISO, while payNow and accountId keep their current values.
                editing.value = e; label.value = e.label; amount.value = e.amount.toString(); date.value = e.date ?: TODAY_ISO
            }, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.label, color = TeddTokens.ink, style = TeddType.body)
                    Text(
                        listOfNotNull(e.date?.let(::fmtDateShort), if (e.tx_id != null) "payé" else "noté").joinToString(" · "),
                        color = TeddTokens.inkMuted, style = TeddType.caption,
                    )
                }
                Text(fmtMoney(e.amount, currency), color = TeddTokens.ink, style = TeddType.body)
                // Deletion goes straight to onDelete, with no confirmation step.
                TeddIconButton(onClick = { onDelete(e) }) { TeddIcon("trash", tint = TeddTokens.inkMuted) }
            }
        }
        TeddField("Libellé", label.value, { label.value = it }, Modifier.fillMaxWidth(), placeholder = "Acompte, boutique…")
        FinanceAmountField("Montant", amount.value, { amount.value = it })
        TeddDateField("Date", date.value, { date.value = it }, Modifier.fillMaxWidth(), clearable = false)
        // The pay-now option is offered only while adding, because an edited entry keeps its
        // existing payment state.
        if (editing.value == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = payNow.value, onCheckedChange = { payNow.value = it })
                Text("Payé maintenant depuis un compte", color = TeddTokens.ink, style = TeddType.body)
            }
            if (payNow.value) {
                // Only non-deleted account ids are offered. Each one is labelled with its account
                // name, or with the id itself when no account matches, and an empty string is
                // passed when no account is chosen.
                FinanceChoice("Compte", accounts.filter { it.is_deleted == 0L }.map { it.id }, accountId.value ?: "",
                    { id -> accounts.firstOrNull { it.id == id }?.name ?: id }) { accountId.value = it }
            }
        }
    }
}
