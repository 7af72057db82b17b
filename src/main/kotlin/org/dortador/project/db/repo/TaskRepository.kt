/*
 * Wraps the SQLDelight task queries for leaf tasks. The observe methods turn each query into a
 * Flow that emits again whenever the query is notified of a change, mapping rows on
 * Dispatchers.Default. The suspend writes each switch to Dispatchers.Default and run one query,
 * stamping the current time from nowMillis(). markDone also hands the id to RecurrenceScheduler
 * after writing. moveToStatus reads the row first so notifyLeafIfChanged gets the earlier state,
 * and reorderInMilestone loads a milestone's tasks and passes them to reorderItems to renumber.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Task
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.ParentKind
import org.dortador.project.db.RecurrenceScheduler
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis
import org.dortador.project.db.notifyLeafIfChanged

/** Single (leaf) tasks. */
class TaskRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Task>> =
        db.taskQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * mapToOneOrNull emits null while selectById returns no row, so collectors must handle a
     * missing or removed task.
     */
    fun observeById(id: String): Flow<Task?> =
        db.taskQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    /** Leaf tasks that live directly under a milestone. */
    fun observeByMilestone(milestoneId: String): Flow<List<Task>> =
        db.taskQueries.selectByMilestone(milestoneId).asFlow().mapToList(Dispatchers.Default)

    fun observeByProject(projectId: String): Flow<List<Task>> =
        db.taskQueries.selectByProject(projectId).asFlow().mapToList(Dispatchers.Default)

    fun observeByProjectStatus(statusId: String): Flow<List<Task>> =
        db.taskQueries.selectByProjectStatus(statusId).asFlow().mapToList(Dispatchers.Default)

    fun observeStandalone(): Flow<List<Task>> =
        db.taskQueries.selectStandalone().asFlow().mapToList(Dispatchers.Default)

    fun observeDueBetween(from: String, to: String): Flow<List<Task>> =
        db.taskQueries.selectDueBetween(from, to).asFlow().mapToList(Dispatchers.Default)

    fun observePending(): Flow<List<Task>> =
        db.taskQueries.selectPending().asFlow().mapToList(Dispatchers.Default)

    /**
     * Returns the id of the inserted row. The default id comes from newId("t") on each call, so a
     * caller only passes an id to choose it.
     */
    suspend fun create(
        parentKind: ParentKind,
        title: String,
        parentId: String? = null,
        statusId: String? = null,
        description: String? = null,
        status: String = "pending",
        priority: String? = null,
        effort: Long? = null,
        dueDate: String? = null,
        estimatedMinutes: Long? = null,
        realMinutes: Long? = null,
        recurrence: String? = null,
        pomodoroPoolDate: String? = null,
        orderIndex: Long = 0,
        id: String = newId("t"),
    ): String = withContext(Dispatchers.Default) {
        // One timestamp serves both created_at and updated_at, so a new row has the two equal and
        // completed_at null.
        val now = nowMillis()
        db.taskQueries.insert(
            id = id,
            parent_kind = parentKind.raw,
            parent_id = parentId,
            status_id = statusId,
            title = title,
            description = description,
            status = status,
            priority = priority,
            effort = effort,
            due_date = dueDate,
            estimated_minutes = estimatedMinutes,
            real_minutes = realMinutes,
            recurrence = recurrence,
            pomodoro_pool_date = pomodoroPoolDate,
            order_index = orderIndex,
            completed_at = null,
            created_at = now,
            updated_at = now,
        )
        id
    }

    /**
     * Overwrites every listed column, and no parameter has a default. Callers must pass the
     * current values for fields they are not changing. created_at is not part of this query.
     */
    suspend fun update(
        id: String,
        parentKind: ParentKind,
        parentId: String?,
        statusId: String?,
        title: String,
        description: String?,
        status: String,
        priority: String?,
        effort: Long?,
        dueDate: String?,
        estimatedMinutes: Long?,
        realMinutes: Long?,
        recurrence: String?,
        pomodoroPoolDate: String?,
        orderIndex: Long,
        completedAt: Long?,
    ): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.update(
            parent_kind = parentKind.raw,
            parent_id = parentId,
            status_id = statusId,
            title = title,
            description = description,
            status = status,
            priority = priority,
            effort = effort,
            due_date = dueDate,
            estimated_minutes = estimatedMinutes,
            real_minutes = realMinutes,
            recurrence = recurrence,
            pomodoro_pool_date = pomodoroPoolDate,
            order_index = orderIndex,
            completed_at = completedAt,
            updated_at = nowMillis(),
            id = id,
        )
    }

    suspend fun setDates(id: String, startDate: String?, dueDate: String?): Unit =
        withContext(Dispatchers.Default) {
            db.taskQueries.updateDates(startDate, dueDate, nowMillis(), id)
        }

    suspend fun addRealMinutes(id: String, minutes: Long): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.addRealMinutes(minutes, nowMillis(), id)
    }

    suspend fun setPomodoroPool(id: String, date: String?): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.setPomodoroPool(date, nowMillis(), id)
    }

    /** Marks the task done and returns the recurrence scheduler's result. */
    suspend fun markDone(id: String): Boolean = withContext(Dispatchers.Default) {
        // The same timestamp is passed for both of the query's time arguments, so they match
        // exactly.
        val now = nowMillis()
        db.taskQueries.markDone(now, now, id)
        // Runs after the markDone query, so the scheduler works on the updated row. Its Boolean
        // becomes this method's result.
        RecurrenceScheduler.onCompleted(db, id)
    }

    suspend fun setRecurrence(id: String, recurrence: String?): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.updateRecurrence(recurrence, nowMillis(), id)
    }

    suspend fun markPending(id: String): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.markPending(nowMillis(), id)
    }

    /** Remet la tâche à faire (même chose que [markPending]). */
    suspend fun markUndone(id: String): Unit = markPending(id)

    suspend fun markSkipped(id: String): Unit = withContext(Dispatchers.Default) {
        db.taskQueries.markSkipped(nowMillis(), id)
    }

    /**
     * Decides from the given snapshot, not a fresh read. Any status other than "done", including
     * "skipped", leads to markDone, and markDone's Boolean is dropped.
     */
    suspend fun toggleDone(task: Task) {
        if (task.status == "done") markPending(task.id) else markDone(task.id)
    }

    /** Moves a project task to another status column / position. */
    suspend fun moveToStatus(id: String, statusId: String?, orderIndex: Long): Unit = withContext(Dispatchers.Default) {
        // Read before the update so notifyLeafIfChanged receives the earlier state. If no row
        // matches, the update still runs but no notification is sent.
        val before = db.taskQueries.selectByIdAnyState(id).executeAsOneOrNull()
        db.taskQueries.updateProjectStatus(statusId, orderIndex, nowMillis(), id)
        if (before != null) notifyLeafIfChanged(db, before)
    }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The same timestamp is passed for both time arguments, as in markDone.
        db.taskQueries.softDelete(now, now, id)
    }

    /** Reorder a milestone's direct tasks. */
    suspend fun reorderInMilestone(milestoneId: String, fromIndex: Int, toIndex: Int): Unit =
        withContext(Dispatchers.Default) {
            // Indices refer to the order selectByMilestone returns. Each changed task gets its own
            // nowMillis() call, so updated_at can differ slightly between rows.
            reorderItems(
                items = db.taskQueries.selectByMilestone(milestoneId).executeAsList(),
                fromIndex = fromIndex,
                toIndex = toIndex,
                orderIndexOf = { it.order_index },
                setOrderIndex = { task, index ->
                    db.taskQueries.updateOrder(index, nowMillis(), task.id)
                },
            )
        }
}

/**
 * Moves the item at [fromIndex] to [toIndex] and renumbers the list 0..n-1, writing only the items
 * whose order_index changes. An out-of-range [fromIndex] changes nothing; [toIndex] is clamped.
 */
internal fun <T> reorderItems(
    items: List<T>,
    fromIndex: Int,
    toIndex: Int,
    orderIndexOf: (T) -> Long,
    setOrderIndex: (T, Long) -> Unit,
) {
    // An equal pair of indices, an empty list, or a fromIndex outside the list returns without any
    // writes.
    if (fromIndex == toIndex || fromIndex !in items.indices) return
    val list = items.toMutableList()
    val moved = list.removeAt(fromIndex)
    // After the removal the list holds n-1 items, so clamping to 0..size lets a too-large toIndex
    // append at the end. Example: A,B,C stored as 0,1,2 with fromIndex 0 and toIndex 2 (or 9)
    // gives B,C,A. The writes are then B=0, C=1 and A=2.
    list.add(toIndex.coerceIn(0, list.size), moved)
    // Compares each stored order_index with its new position. Gapped values such as 0,5,10 are
    // rewritten to 0,1,2 even for items that did not move, while matching ones are skipped.
    list.forEachIndexed { idx, item ->
        if (orderIndexOf(item) != idx.toLong()) setOrderIndex(item, idx.toLong())
    }
}
