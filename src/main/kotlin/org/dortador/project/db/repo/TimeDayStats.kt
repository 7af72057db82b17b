package org.dortador.project.db.repo

import com.valriza.db.Time_block

data class TimeDayStats(
    val day: String,
    val total: Int,
    val done: Int,
    val missed: Int,
    val pending: Int,
    /** Minutes of the day covered by blocks. */
    val plannedMinutes: Int
) {
    companion object {
        /**
         * Past-day semantics: a block still sitting as `planned` counts as missed.
         * [today] is supplied by the caller.
         */
        fun of(day: String, blocks: List<Time_block>, today: String): TimeDayStats {
            // Relies on day strings sorting in calendar order. Today itself does not count as
            // past.
            val past = day < today
            val done = blocks.count { it.status == TimeBlockStatus.DONE }
            val open = blocks.count { it.status == TimeBlockStatus.PLANNED }
            // On a past day, open blocks count as missed, so pending stays zero.
            val missed = blocks.count { it.status == TimeBlockStatus.MISSED } +
                if (past) open else 0
            return TimeDayStats(
                day = day, total = blocks.size,
                done = done, missed = missed,
                pending = if (past) 0 else open,
                plannedMinutes = coveredMinutes(blocks),
            )
        }

        /**
         * Minutes the day's blocks cover, counted once each; overlapping ranges
         * are not counted twice.
         */
        fun coveredMinutes(blocks: List<Time_block>): Int {
            var covered = 0; var reach = 0
            for (b in blocks.sortedBy { it.start_min }) {
                // Starts from the furthest end reached so far. Blocks 60–120 and 90–150 add 60
                // then 30, for a total of 90.
                val s = maxOf(b.start_min.toInt(), reach)
                val e = b.end_min.toInt()
                // A block lying inside an earlier one gives e <= s and adds nothing.
                if (e > s) { covered += e - s; reach = e }
            }
            return covered
        }
    }
}
