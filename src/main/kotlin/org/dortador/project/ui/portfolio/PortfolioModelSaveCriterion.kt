/*
 * Creates a criterion or updates an existing one, then closes the editor.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Competence_criterion

internal suspend fun PortfolioModel.saveCriterionTask(
    existing: Competence_criterion?,
    competenceId: String,
    label: String,
    description: String,
    level: Int,
) {
    if (existing == null) {
        repos.recueil.createCriterion(competenceId, label, description, level)
    } else {
        repos.recueil.updateCriterion(existing.id, label, description)
        // Level is not part of updateCriterion; setLevel runs only when the level changed and
        // keeps the stored evaluation note.
        if (existing.level.toInt() != level) {
            repos.recueil.setLevel(existing.id, level, existing.evaluation_note)
        }
    }
    editor = null
}
