package org.dortador.project.ui.objectives

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must be valid for items; the key function sees the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
