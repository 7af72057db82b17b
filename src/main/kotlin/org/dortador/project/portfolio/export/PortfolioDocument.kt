package org.dortador.project.portfolio.export

/** Libellés / couleurs des niveaux de maîtrise, indexés par niveau. */
val LEVEL_LABELS = listOf("Non acquis", "Notions", "Autonome", "Maîtrise")
/**
 * Indexed by level like LEVEL_LABELS; both lists cover levels 0 to 3.
 */
val LEVEL_HEX = listOf("#8A8F98", "#B87333", "#8C9BA8", "#C9A227")
