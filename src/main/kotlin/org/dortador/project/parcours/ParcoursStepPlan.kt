package org.dortador.project.parcours

/** Module or project step of a parcours. */
sealed interface ParcoursStepPlan {
    val code: String
    val title: String
    /**
     * Sealed, so a `when` over steps can be exhaustive. Implementers may derive minutes from their
     * children.
     */
    val minutes: Int
}
