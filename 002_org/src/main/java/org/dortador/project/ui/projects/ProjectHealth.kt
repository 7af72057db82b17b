package org.dortador.project.ui.projects

import com.valriza.db.Task

/**
 * Stalled needs both open > 0 and stalest >= 7, so open 0 with stalest 30 is not stalled.
 */
internal data class ProjectHealth(
    val open: Int,
    val overdue: Int,
    val doneThisWeek: Int,
    val nextAction: Task?,
    /** Âge (jours) de la tâche ouverte la plus ancienne. */
    val stalest: Long,
) {
    /** Projet qui stagne : du travail ouvert mais rien bougé depuis 7 jours. */
    val stalled: Boolean get() = open > 0 && stalest >= 7L
}
