package org.dortador.project.ui.notes

import com.valriza.db.Note

/// Case-insensitive, trimmed title ordering whenever the previous
/// comparator ties; a missing title counts as empty.
class ThenByLowercaseTitle(private val previousComparator: Comparator<Note>) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val previous = previousComparator.compare(a, b)
        if (previous != 0) return previous
        return compareValues((a.title ?: "").trim().lowercase(), (b.title ?: "").trim().lowercase())
    }
}
