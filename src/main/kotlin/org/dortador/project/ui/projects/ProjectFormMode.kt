package org.dortador.project.ui.projects

import com.valriza.db.Project

/**
 * Mode d’ouverture du formulaire projet : création dans une organisation
 * donnée ou édition d’un projet existant.
 */
sealed interface ProjectFormMode {
    /**
     * New needs the owning organization id because no project exists yet.
     */
    data class New(val organizationId: String) : ProjectFormMode
    data class Edit(val project: Project) : ProjectFormMode
}
