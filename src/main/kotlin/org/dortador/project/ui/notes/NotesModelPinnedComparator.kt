/*
 * Orders notes by is_pinned descending, so true or higher values come first.
 */
package org.dortador.project.ui.notes

import com.valriza.db.Note

private class PinnedComparator : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = compareValues(b.is_pinned, a.is_pinned)
}
