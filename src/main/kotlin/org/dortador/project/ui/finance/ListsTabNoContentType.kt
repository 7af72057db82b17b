/*
 * Gives every item a null content type, whatever its value.
 */
package org.dortador.project.ui.finance

object ListsTabNoContentType : (Any?) -> Nothing? {
    override fun invoke(
        it: Any?,
    ): Nothing? = null
}
