/*
 * Sorts portfolio piece competences in ascending order of their stored order index.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Portfolio_piece_competence

internal class PortfolioCompetenceOrderComparator : Comparator<Portfolio_piece_competence> {

    override fun compare(a: Portfolio_piece_competence, b: Portfolio_piece_competence): Int =
        compareValues(a.order_index, b.order_index)
}
