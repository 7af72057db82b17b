package org.dortador.project.ui.skills

/**
 * Libellé d'échéance : [days] est le nombre de jours, [text] le message affiché, [tone] la teinte.
 */
data class DeadlineLabel(val days: Int, val text: String, val tone: DeadlineTone)
