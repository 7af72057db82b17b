/*
 * Wraps the expense form's save step as a no-argument callback that forwards its captured states
 * and callbacks to save. An entry under edit always goes to onUpdate; otherwise payNow picks
 * onAddPaid, which also needs an account id, or onAdd. Labels are trimmed first.
 */
package org.dortador.project.ui.finance

import androidx.compose.runtime.MutableState
import com.valriza.db.Expense_entry

/** Save the expense form: update the edited entry, record as paid (if the payment is settled),
 * or simply add an unpaid entry. */
internal class SaveExpenseAction(
    private val canSave: Boolean,
    private val onUpdate: (Expense_entry, String, Long, String) -> Unit,
    private val amountValue: Long,
    private val onAddPaid: (String, Long, String, String) -> Unit,
    private val onAdd: (String, Long, String) -> Unit,
    private val date: MutableState<String>,
    private val editing: MutableState<Expense_entry?>,
    private val accountId: MutableState<String?>,
    private val label: MutableState<String>,
    private val payNow: MutableState<Boolean>,
    private val amount: MutableState<String>
) : () -> Unit {
    override fun invoke() = save(canSave, onUpdate, amountValue, onAddPaid, onAdd, date, editing,
        accountId, label, payNow, amount)
}

private fun save(
    canSave: Boolean,
    onUpdate: (Expense_entry, String, Long, String) -> Unit,
    amountValue: Long,
    onAddPaid: (String, Long, String, String) -> Unit,
    onAdd: (String, Long, String) -> Unit,
    date: MutableState<String>,
    editing: MutableState<Expense_entry?>,
    accountId: MutableState<String?>,
    label: MutableState<String>,
    payNow: MutableState<Boolean>,
    amount: MutableState<String>
) {
    // When canSave is false nothing is sent and the form keeps its values.
    if (!canSave) return
    val entry = editing.value
    if (entry != null) {
        onUpdate(entry, label.value.trim(), amountValue, date.value)
    } else if (payNow.value) {
        // If no account is selected, requireNotNull throws with "Compte requis" before clear runs,
        // so the fields stay filled.
        onAddPaid(label.value.trim(), amountValue, date.value,
            requireNotNull(accountId.value) { "Compte requis" })
        payNow.value = true           // reset for the next entry
    } else {
        onAdd(label.value.trim(), amountValue, date.value)
    }
    // Every branch ends here, so a saved form returns to add mode with today's date.
    clear(editing, label, amount, date)
}
