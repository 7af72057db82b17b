/*
 * Breaks base-comparator ties by comparing trimmed, lowercased titles, so " Apple" and "apple"
 * tie, and a null title counts as empty and sorts first.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

private class TitleThenBy(private val base: Comparator<Note>) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        val ta = (a.title ?: "").trim().lowercase()
        val tb = (b.title ?: "").trim().lowercase()
        return compareValues(ta, tb)
    }
}
