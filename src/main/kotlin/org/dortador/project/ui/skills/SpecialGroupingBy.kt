package org.dortador.project.ui.skills

/** Regroupe des chaînes par leur propre valeur. */
private class SpecialGroupingBy(private val source: Iterable<String>) : Grouping<String,String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each string is its own key, so counts are per distinct string.
     */
    override fun keyOf(element: String): String = element
}
