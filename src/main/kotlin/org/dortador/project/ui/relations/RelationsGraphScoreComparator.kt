/*
 * Comparator that sorts PersonView lists with the highest score note first.
 */
package org.dortador.project.ui.relations

import kotlin.comparisons.compareValues

import org.dortador.project.relations.PersonView

/** Orders people by descending score note. */
class RelationsGraphScoreComparator : Comparator<PersonView> {
    /**
     * The arguments are swapped, so notes 3 and 7 place 7 first.
     */
    override fun compare(a: PersonView, b: PersonView): Int = compareValues(b.score.note, a.score.note)
}
