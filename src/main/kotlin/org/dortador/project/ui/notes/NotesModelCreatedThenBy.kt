/*
 * Breaks ties left by the base comparator by putting the more recently created note first, since b
 * and a are swapped.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

private class CreatedThenBy(private val base: Comparator<Note>) : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(b.created_at, a.created_at)
    }
}
