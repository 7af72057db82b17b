package org.dortador.project.ui.objectives

import com.valriza.db.Objective

// Maps a list index to the content type of the item at that index.
internal class ObjectiveContentType(
    private val contentType: (Objective) -> Any?,
    private val items: List<Objective>
) : Function1<Int, Any?> {
    /**
     * Throws when index is out of range; a null result is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
