package org.dortador.project.ui.objectives

/**
 * The objective ladder: the day window [start]..[end], "today", the ladder
 * steps and the axis ticks.
 */
data class Ladder(
    val start: Int,
    val end: Int,
    val today: Int,
    val steps: List<LadderStep>,
    val ticks: List<LadderTick>,
) {
    /**
     * Both ends count: start 3 and end 5 give 3 days, so fraction(5, true) reaches 1.
     */
    val days get() = end - start + 1

    /** Position of [day] within the window as 0..1; [endOfDay] measures to the day's end. */
    fun fraction(day: Int, endOfDay: Boolean = false): Float =
        (((day - start + if (endOfDay) 1 else 0).toFloat()) / days.toFloat()).coerceIn(0f, 1f)

    val todayInRange get() = today in start..end
}
