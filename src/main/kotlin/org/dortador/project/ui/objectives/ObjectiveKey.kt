package org.dortador.project.ui.objectives

import com.valriza.db.Objective

// Maps a list index to the key of the item at that index.
internal class ObjectiveKey(
    private val key: (Objective) -> Any,
    private val items: List<Objective>
) : Function1<Int, Any> {
    /**
     * Throws when index is out of range; returned keys should differ per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
