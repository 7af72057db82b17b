package org.dortador.project.ui.objectives

/** Content type for objective list items; returns null for every item. */
object NullContentType : (Any?) -> Any? {
    /**
     * Null for all items makes every row compatible for composition reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
