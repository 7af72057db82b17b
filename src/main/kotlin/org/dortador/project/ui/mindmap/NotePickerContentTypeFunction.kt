/*
 * Maps an index to the content type of items[index]; an out-of-range index throws from list
 * access.
 */
package org.dortador.project.ui.mindmap

import com.valriza.db.Note

internal class NotePickerContentTypeFunction(
    private val contentType: Function1<Note, Any?>,
    private val items: List<Note>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
