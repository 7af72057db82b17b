package org.dortador.project.ui.finance

import androidx.compose.runtime.MutableState
import com.valriza.db.Expense_entry

/** Cancel the expense form back to "add" mode. */
internal class ClearExpenseAction(
    private val editing: MutableState<Expense_entry?>,
    private val label: MutableState<String>,
    private val amount: MutableState<String>,
    private val date: MutableState<String>
) : () -> Unit {
    /**
     * Same reset that a successful save performs.
     */
    override fun invoke() = clear(editing, label, amount, date)
}

internal fun clear(
    editing: MutableState<Expense_entry?>,
    label: MutableState<String>,
    amount: MutableState<String>,
    date: MutableState<String>
) {
    editing.value = null
    label.value = ""
    amount.value = ""
    // Today becomes the default date of the next entry.
    date.value = TODAY_ISO
}
