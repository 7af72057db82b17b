package org.dortador.project.ui.objectives

/**
 * Maps a lazy-list index to the content type of the item at that index.
 */
class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index must lie in 0 until items.size, or items[index] throws.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])

    /**
     * Fractions truncate, so 3.7 reads index 3; null or non-Number input throws.
     */
    override operator fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
