/*
 * Wraps a row of one of four kinds in one sealed type, so deletion code can show its name and
 * match on its kind.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.Portfolio_piece

/** Item targeted for deletion. */
sealed interface DeleteTarget {
    /**
     * Taken from the row's name, except that a criterion gives its label and a piece its title.
     */
    val name: String

    data class Family(val row: Competence_family) : DeleteTarget {
        override val name: String get() = row.name
    }

    data class Competence(val row: com.valriza.db.Competence) : DeleteTarget {
        override val name: String get() = row.name

    }

    data class Criterion(val row: Competence_criterion) : DeleteTarget {
        override val name: String get() = row.label
    }

    data class Piece(val row: Portfolio_piece) : DeleteTarget {
        override val name: String get() = row.title
    }
}
