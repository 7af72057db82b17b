/*
 * Reads and writes a day's time blocks through SQLDelight queries. Reads are Flows that re-emit
 * the list whenever the query's tables change, and writes run on Dispatchers.Default. Creating and
 * resizing both pass minutes through TimeScale.span, so stored spans sit on five-minute steps
 * inside the day and are at least one step long.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.TeddDatabase
import com.valriza.db.Time_block
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Planned time blocks of a day. A block is either free-standing or attached to a
 * specific planner item (`item_id`).
 */
class TimeBlockRepository(private val db: TeddDatabase) {

    fun observeDay(day: String): Flow<List<Time_block>> =
        db.timeBlockQueries.selectByDay(day).asFlow().mapToList(Dispatchers.Default)

    fun observeBetween(fromDay: String, toDay: String): Flow<List<Time_block>> =
        db.timeBlockQueries.selectBetweenDays(fromDay, toDay).asFlow().mapToList(Dispatchers.Default)

    suspend fun create(day: String, startMin: Int, endMin: Int, title: String, itemId: String? = null, id: String = newId("tb")): String =
        withContext(Dispatchers.Default) {
            // Example: equal bounds 100 and 100 become 100..105, since the end is forced one step
            // past the start.
            val (s, e) = TimeScale.span(startMin, endMin)
            val now = nowMillis()
            // An event linked to an already-completed pomodoro starts as done.
            val item = itemId?.let { db.pomodoroItemQueries.selectById(it).executeAsOneOrNull() }
            // A null itemId or an unknown item leaves the block planned with no completion time.
            val done = item?.completed == 1L
            db.timeBlockQueries.insert(id, day, s.toLong(), e.toLong(), title.trim(), itemId,
                if (done) TimeBlockStatus.DONE else TimeBlockStatus.PLANNED,
                if (done) now else null, now, now)
            id
        }

    suspend fun setSpan(id: String, startMin: Int, endMin: Int): Unit = withContext(Dispatchers.Default) {
        val (s, e) = TimeScale.span(startMin, endMin)
        db.timeBlockQueries.updateSpan(s.toLong(), e.toLong(), nowMillis(), id)
    }

    suspend fun rename(id: String, title: String): Unit = withContext(Dispatchers.Default) {
        val t = title.trim()
        // A blank title is ignored rather than stored.
        if (t.isNotEmpty()) db.timeBlockQueries.updateTitle(t, nowMillis(), id)
    }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The same timestamp is passed for both time arguments.
        db.timeBlockQueries.softDelete(now, now, id)
    }
}
