/*
 * Lets any iterable of Specs feed Kotlin's Grouping operations, such as eachCount or fold, keyed
 * by the kind string.
 */
package org.dortador.project.db.repo

import org.dortador.project.db.repo.MindMapRepository.Spec

/** Groups [Spec]s by their [Spec.kind]. */
internal class SpecKindGrouping(private val source: Iterable<Spec>) : Grouping<Spec, String> {
    override fun sourceIterator(): Iterator<Spec> = source.iterator()
    override fun keyOf(element: Spec): String = element.kind
}
