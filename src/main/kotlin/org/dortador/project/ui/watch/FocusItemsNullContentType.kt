package org.dortador.project.ui.watch

/** Default content type: none for every item. */
@Suppress("RedundantNullableReturnType")
object FocusItemsNullContentType : (Any?) -> Any? {
    /**
     * Every item shares the same null content type.
     */
    override fun invoke(index: Any?): Any? = null
}
