package org.dortador.project.ui.notes

import com.valriza.db.Notebook

/// Notebook-sort tiebreaker (by id), so notebooks that tie on the previous
/// comparator still come out in a stable, deterministic order.
class ThenByNotebookId(private val previousComparator: Comparator<Notebook>) : Comparator<Notebook> {
    override fun compare(a: Notebook, b: Notebook): Int {
        val previous = previousComparator.compare(a, b)
        // The id is consulted only on a tie, so it never overrides the earlier ordering.
        if (previous != 0) return previous
        return compareValues(a.id, b.id)
    }
}
