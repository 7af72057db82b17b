package org.dortador.project.ui.objectives

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    operator fun invoke(index: Int): Any? = key(items[index])

    /**
     * Fractions truncate, so 2.9 reads index 2; null or non-Number input throws.
     */
    override operator fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
