/*
 * Maps a list index to that item's content type via the given function.
 */
package org.dortador.project.ui.finance

private class SimulationItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
