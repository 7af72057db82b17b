/*
 * Names which portfolio editor is open; each variant holds an optional existing database row, and
 * the competence and criterion variants also carry a parent identifier.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.Portfolio_piece

sealed interface PortfolioEditor {
    data class Family(val existing: Competence_family?) : PortfolioEditor
    data class Competence(val existing: com.valriza.db.Competence?, val familyId: String?) : PortfolioEditor
    /**
     * Unlike familyId on Competence, competenceId here cannot be null.
     */
    data class Criterion(val existing: Competence_criterion?, val competenceId: String) : PortfolioEditor
    data class Piece(val existing: Portfolio_piece?) : PortfolioEditor
}
