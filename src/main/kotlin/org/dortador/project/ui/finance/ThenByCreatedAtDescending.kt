package org.dortador.project.ui.finance

import com.valriza.db.Expense_entry

/** Tie-break for "most recent first": falls back to the newest `created_at` when [previous] ties. */
private class ThenByCreatedAtDescending(private val previous: Comparator<Expense_entry>) : Comparator<Expense_entry> {
    override fun compare(a: Expense_entry, b: Expense_entry): Int {
        val first = previous.compare(a, b)
        // created_at is consulted only when the previous comparator reports a tie.
        return if (first != 0) first else compareValues(b.created_at, a.created_at)
    }
}
