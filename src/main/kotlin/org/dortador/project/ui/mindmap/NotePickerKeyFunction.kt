/*
 * Maps an index to the key the supplied function computes for items[index].
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Note

internal class NotePickerKeyFunction(
    private val key: Function1<Note, Any>,
    private val items: List<Note>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
