package org.dortador.project.ui.projects

import com.valriza.db.ProjectStatus

/** Status form is either creating a new status or editing an existing one. */
sealed interface StatusFormMode {
    /**
     * A singleton, since creating a status carries no data.
     */
    data object New : StatusFormMode
    /**
     * Carries the existing status the form edits.
     */
    data class Edit(val status: ProjectStatus) : StatusFormMode
}
