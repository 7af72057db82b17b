/*
 * Wraps notes as a lazy Grouping keyed by parent id, for per-parent aggregation such as eachCount.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Note

/** Groups [Note]s by their (non-null) [Note.parent_id]. */
internal class NoteParentGrouping(private val source: Iterable<Note>) : Grouping<Note, String> {
    override fun sourceIterator(): Iterator<Note> = source.iterator()
    /**
     * A note with a null parent id throws NullPointerException here.
     */
    override fun keyOf(element: Note): String = element.parent_id!!
}
