/*
 * Creates a competence family or updates an existing one, then closes the editor.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Competence_family

internal suspend fun PortfolioModel.saveFamilyTask(
    existing: Competence_family?,
    name: String,
    description: String,
    color: String,
    icon: String,
) {
    if (existing == null) {
        val id = repos.recueil.createFamily(name, description, color, icon)
        // A newly created family becomes the selected one.
        selectedFamilyId = id
    } else {
        // Passes the stored order index back unchanged, so an edit keeps the family's position.
        repos.recueil.updateFamily(
            existing.id,
            name,
            description,
            color,
            icon,
            existing.order_index,
        )
    }
    editor = null
}
