package org.dortador.project.ui.finance

import com.valriza.db.Expense_entry

/** Orders expenses by date, most recent first; a missing date counts as "". */
private class ExpenseDateDescendingComparator : Comparator<Expense_entry> {
    /**
     * Arguments are swapped for descending order; a null date becomes "", so it sorts after every
     * dated entry.
     */
    override fun compare(a: Expense_entry, b: Expense_entry): Int = compareValues(b.date ?: "", a.date ?: "")
}
