/*
 * Breaks base-comparator ties by putting titled notes before notes whose title is null or blank,
 * since false sorts before true.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

private class TitleBlankThenBy(private val base: Comparator<Note>) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.title.isNullOrBlank(), b.title.isNullOrBlank())
    }
}
