package org.dortador.project.portfolio.export

/** Export data for a skill. */
data class SkillDocInfo(val hours: Double?, val tierLabel: String?)
