/*
 * Item-key function that returns null for any item.
 */
package org.dortador.project.ui.projects

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
