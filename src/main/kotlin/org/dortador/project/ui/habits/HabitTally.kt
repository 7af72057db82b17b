package org.dortador.project.ui.habits

/** Compteurs par habitude : observations, envies traversées, validations. */
data class HabitTally(
    val habit: String,
    val observations: Int,
    val crossings: Int,
    val validations: Int = 0,
) {
    /**
     * Integer percentage rounded down: 2 of 3 gives 66. Zero observations gives 0.
     */
    val crossingRate: Int get() = if (observations == 0) 0 else (crossings * 100 / observations)
}
