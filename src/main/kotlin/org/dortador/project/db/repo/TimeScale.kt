package org.dortador.project.db.repo

object TimeScale {
    /** Snap step in minutes. */
    const val STEP = 5
    const val DAY_MINUTES = 1440

    /**
     * Rounds to the nearest step: 7 becomes 5 and 8 becomes 10. The result stays within 0..1440.
     */
    fun snap(minute: Int): Int = ((minute + STEP / 2) / STEP * STEP).coerceIn(0, DAY_MINUTES)

    /** A span of at least one snap step whose end never leaves the day. */
    fun span(start: Int, end: Int): Pair<Int, Int> {
        // Start is capped at 1435 so a full step still fits. span(600, 600) gives 600–605.
        val s = snap(start).coerceAtMost(DAY_MINUTES - STEP)
        val e = snap(end).coerceIn(s + STEP, DAY_MINUTES)
        return s to e
    }

    /** Move a span without resizing it; it is clamped inside the day,
     *  it never shrinks. */
    fun move(start: Int, end: Int, newStart: Int): Pair<Int, Int> {
        val length = (end - start).coerceAtLeast(STEP)
        // For example, move(600, 660, 1420) gives 1380–1440.
        val s = snap(newStart).coerceIn(0, DAY_MINUTES - length)
        return s to s + length
    }

    fun label(minute: Int): String =
        (minute / 60).toString().padStart(2, '0') + ":" + (minute % 60).toString().padStart(2, '0')

    fun duration(minutes: Int): String {
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "$m min"
            m == 0 -> "$h h"
            else -> "$h h ${m.toString().padStart(2, '0')}"
        }
    }
}
