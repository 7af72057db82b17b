/*
 * Orders notes by updated_at descending, so the newest edit comes first.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

private class BacklinksComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = compareValues(b.updated_at, a.updated_at)
}
