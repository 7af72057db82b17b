package org.dortador.project.ui.notes

import com.valriza.db.Note

/// Tiebreaker stage (note title present-ness, ascending so blank-title
/// notes sort last), applied whenever the previous comparator ties.
class ThenByBlankTitle(private val previousComparator: Comparator<Note>) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val previous = previousComparator.compare(a, b)
        if (previous != 0) return previous
        // False sorts before true, so titled notes precede null, empty or whitespace-only titles.
        return compareValues(a.title.isNullOrBlank(), b.title.isNullOrBlank())
    }
}
