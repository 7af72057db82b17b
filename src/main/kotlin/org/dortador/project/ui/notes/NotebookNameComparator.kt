package org.dortador.project.ui.notes

import com.valriza.db.Notebook
import org.dortador.project.ui.skills.fold

/// Orders notebooks by their trimmed name, compared after folding.
class NotebookNameComparator : Comparator<Notebook> {
    override fun compare(a: Notebook, b: Notebook): Int {
        // Trimming first means surrounding spaces never change a notebook's position.
        return compareValues(
            fold(a.name.trim()),
            fold(b.name.trim()),
        )
    }
}
