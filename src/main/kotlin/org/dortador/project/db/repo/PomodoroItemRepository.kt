/*
 * Wraps the pomodoro item queries in suspend functions that run on Dispatchers.Default, plus one
 * Flow that re-emits a session's items whenever the underlying query reports a change. Items are
 * added either linked to a source or as quick items that hold their own title and minutes, and
 * both kinds append after the session's highest order index. Methods whose result depends on a
 * row's current state read it by id first, and every write passes the current time.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Pomodoro_item
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class PomodoroItemRepository(private val db: TeddDatabase) {

    /**
     * asFlow re-runs selectBySession on each change notification, and mapToList runs the mapping
     * on Dispatchers.Default.
     */
    fun observeBySession(sessionId: String): Flow<List<Pomodoro_item>> =
        db.pomodoroItemQueries.selectBySession(sessionId).asFlow().mapToList(Dispatchers.Default)

    suspend fun listBySession(sessionId: String): List<Pomodoro_item> = withContext(Dispatchers.Default) {
        db.pomodoroItemQueries.selectBySession(sessionId).executeAsList()
    }

    suspend fun byId(id: String): Pomodoro_item? = withContext(Dispatchers.Default) {
        db.pomodoroItemQueries.selectById(id).executeAsOneOrNull()
    }

    /**
     * Linked item: snapshots priority at creation.
     * Returns the new pomodoro_item id if inserted, or null if already in this session.
     */
    suspend fun addFromSource(
        sessionId: String,
        sourceType: String,
        sourceId: String,
        priority: Long = 4L,
    ): String? = withContext(Dispatchers.Default) {
        val existing = db.pomodoroItemQueries
            .selectBySourceInSession(sessionId, sourceType, sourceId)
            .executeAsOneOrNull()
        // The same source can sit only once in a session: a match returns null and inserts
        // nothing, while other sessions are not checked.
        if (existing != null) return@withContext null
        val now = nowMillis()
        val id = newId("pi")
        // New items go after the current maximum, so if the highest order_index is 3 the new row
        // gets 4.
        val nextOrder = db.pomodoroItemQueries.maxOrderInSession(sessionId).executeAsOne() + 1L
        db.pomodoroItemQueries.insert(
            id, sessionId, sourceType, sourceId,
            null,            // title_snapshot
            priority,
            nextOrder, 0L,
            null,            // completed_at
            null,            // estimated_minutes_snapshot
            now, now,
        )
        id
    }

    /** Quick item: owns its snapshot fields directly. Returns pomodoro_item id. */
    suspend fun addQuick(
        sessionId: String,
        title: String,
        priority: Long = 4L,
        estimatedMinutes: Long? = null,
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        val id = newId("pi")
        // Each quick item gets its own fresh source id, so no two quick items share a source_id.
        val quickId = newId("qk")
        val nextOrder = db.pomodoroItemQueries.maxOrderInSession(sessionId).executeAsOne() + 1L
        db.pomodoroItemQueries.insert(
            id, sessionId, "quick", quickId, title,
            priority, nextOrder, 0L, null, estimatedMinutes, now, now,
        )
        id
    }

    suspend fun updateQuick(id: String, title: String, minutes: Long?) = withContext(Dispatchers.Default) {
        val item = db.pomodoroItemQueries.selectById(id).executeAsOneOrNull()
            ?: return@withContext
        // Only quick rows own their title and minutes, so a missing or linked row is left
        // untouched without an error.
        if (item.source_type != "quick") return@withContext
        db.pomodoroItemQueries.updateQuick(title, minutes, nowMillis(), id)
    }

    suspend fun setEstimatedMinutes(id: String, minutes: Long?) = withContext(Dispatchers.Default) {
        db.pomodoroItemQueries.updateEstimatedMinutes(minutes, nowMillis(), id)
    }

    /** Stores the raw completion mark and returns the new state. */
    suspend fun toggleCompletedRaw(id: String): Boolean = withContext(Dispatchers.Default) {
        val item = db.pomodoroItemQueries.selectById(id).executeAsOneOrNull()
            ?: return@withContext false
        // A stored 0 becomes 1 with completed_at set to now, and any other value becomes 0 with
        // completed_at cleared. A missing row returns false and writes nothing.
        val next = item.completed == 0L
        val now = nowMillis()
        db.pomodoroItemQueries.updateCompleted(
            if (next) 1L else 0L,
            if (next) now else null,
            now,
            id,
        )
        next
    }

    suspend fun setPriority(id: String, priority: Long) = withContext(Dispatchers.Default) {
        db.pomodoroItemQueries.updatePriority(priority, nowMillis(), id)
    }

    suspend fun reorder(sessionId: String, fromIndex: Int, toIndex: Int) = withContext(Dispatchers.Default) {
        if (fromIndex == toIndex) return@withContext
        // Indices refer to positions in the selectBySession result, not to stored order_index
        // values.
        val list = db.pomodoroItemQueries.selectBySession(sessionId).executeAsList().toMutableList()
        if (fromIndex !in list.indices) return@withContext
        // An out-of-range target is clamped, so with 3 rows a toIndex of 7 moves the item to index
        // 2. An out-of-range fromIndex does nothing.
        val to = toIndex.coerceIn(0, list.lastIndex)
        val moved = list.removeAt(fromIndex)
        list.add(to, moved)
        val now = nowMillis()
        // Every row's order_index is set to its list position. For example, moving index 0 to 2 in
        // [A,B,C] gives [B,C,A] with 0,1,2. Only rows whose value differs are written.
        list.forEachIndexed { idx, row ->
            if (row.order_index != idx.toLong()) {
                db.pomodoroItemQueries.updateOrder(idx.toLong(), now, row.id)
            }
        }
    }

    suspend fun applyOrder(ids: List<String>) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // load current rows so unknown ids are skipped and unchanged rows aren't rewritten
        val current = ids.mapNotNull { db.pomodoroItemQueries.selectById(it).executeAsOneOrNull() }
            .associateBy { it.id }
        // A row's position in ids becomes its order_index. Rows not named in ids keep their old
        // values.
        ids.forEachIndexed { idx, id ->
            val row = current[id] ?: return@forEachIndexed
            if (row.order_index != idx.toLong()) {
                db.pomodoroItemQueries.updateOrder(
                    idx.toLong(),
                    now,
                    id,
                )
            }
        }
    }

    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Both timestamp parameters of the softDelete query receive the same current time.
        db.pomodoroItemQueries.softDelete(now, now, id)
    }
}
