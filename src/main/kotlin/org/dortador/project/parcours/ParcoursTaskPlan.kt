/*
 * Task whose minutes sum its micros, giving 0 when empty.
 */
package org.dortador.project.parcours

data class ParcoursTaskPlan(
    val code: String,
    val title: String,
    val micros: List<ParcoursMicroPlan>,
) {
    val minutes: Int get() = micros.sumOf { it.minutes }
}
