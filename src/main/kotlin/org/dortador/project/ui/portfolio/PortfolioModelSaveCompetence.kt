/*
 * Creates a competence when none is given, otherwise updates it; both paths close the editor.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Competence

internal suspend fun PortfolioModel.saveCompetenceTask(
    existing: Competence?,
    familyId: String,
    name: String,
    description: String,
    skillId: String?,
) {
    if (existing == null) {
        val id = repos.recueil.createCompetence(familyId, name, description, skillId)
        // A newly created competence becomes the selected one.
        selectedCompetenceId = id
    } else {
        // Passes the stored order index back unchanged, so an edit keeps the competence's
        // position.
        repos.recueil.updateCompetence(
            existing.id,
            familyId,
            name,
            description,
            skillId,
            existing.order_index,
        )
    }
    editor = null
}
