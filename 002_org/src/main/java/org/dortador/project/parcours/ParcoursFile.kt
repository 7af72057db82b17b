package org.dortador.project.parcours

/** Types de micros et bornes de minutes. */
val PARCOURS_KINDS: Map<String, String> = linkedMapOf(
    "th" to "Théorie",
    "pr" to "Pratique",
    "at" to "Autonomie",
    "ev" to "Évaluation",
)

/**
 * Lower and upper minute bounds for a single micro.
 */
const val PARCOURS_MICRO_MIN = 5
const val PARCOURS_MICRO_MAX = 20
