package org.dortador.project.ui.skills

import com.valriza.db.Skill_resource
import org.dortador.project.resources.ResourceRules

/** Ressource d'une compétence, avec son état. */
class ResourceItem(
    val row: Skill_resource,
    val state: ResourceRules.State,
    val detail: String?,
) {
    val id: String get() = row.id
    val typeLabel: String get() = ResourceRules.formatLabel(row.origin, row.format)
    val stateLabel: String get() = ResourceRules.stateLabel(state)
    /** Libellé de l'action proposée selon l'état, ou null s'il n'y en a pas. */
    val retryLabel: String?
        get() = when {
            // A failed resource of any origin offers a retry first.
            state == ResourceRules.State.Failed -> "Réessayer"
            // Only links get a refresh, once ready or after a failed refresh.
            row.origin == "link" && (state == ResourceRules.State.Ready || state == ResourceRules.State.RefreshFailed) -> "Actualiser"
            else -> null
        }
}
