package org.dortador.project.db

import com.valriza.db.TeddDatabase
import org.dortador.project.ui.TeddDates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RecurrenceScheduler {

    /**
     * Advances every overdue recurring task to its first occurrence on or
     * after today, and reopens recurring tasks marked done. A pending task
     * whose due date is already today or in the future is left untouched.
     */
    suspend fun catchUp(
        db: TeddDatabase,
        today: String = TODAY_ISO,
    ) = withContext(Dispatchers.Default) {
        // All rows changed in one pass share the same timestamp.
        val now = nowMillis()
        val recurring = db.taskQueries.selectAll().executeAsList()
            .filter { it.is_deleted == 0L && !it.recurrence.isNullOrBlank() && it.recurrence != TaskRecurrence.None.key }
        for (task in recurring) {
            val recurrence = TaskRecurrence.of(task.recurrence)
            val newDue = catchUpOccurrence(recurrence, task.due_date, today) ?: continue
            val wasDone = task.status == "done"
            // When the due date did not move and the task is still pending, nothing is written, so
            // its updated timestamp stays as it was.
            if (newDue == task.due_date && !wasDone) continue
            db.taskQueries.updateDue(newDue, now, task.id)
            // A done task is reopened even when its due date is unchanged, because the check above
            // lets done tasks through.
            if (wasDone) db.taskQueries.markPending(now, task.id)
        }
    }

    /**
     * Re-opens a recurring task whose occurrence was just completed and moves
     * it to the next one. Returns false (and does nothing) when the task is
     * missing or not recurring.
     */
    suspend fun onCompleted(
        db: TeddDatabase,
        taskId: String,
        today: String = TODAY_ISO,
    ): Boolean = withContext(Dispatchers.Default) {
        val task = db.taskQueries.selectById(taskId).executeAsOneOrNull() ?: return@withContext false
        val recurrence = TaskRecurrence.of(task.recurrence)
        if (recurrence == TaskRecurrence.None) return@withContext false
        val from = task.due_date?.takeIf(TeddDates::isValidIso) ?: today
        // Clamping to today makes the next occurrence fall strictly after today, so completing an
        // overdue task never lands on a past date.
        val base = if (from < today) today else from
        val next = nextOccurrence(recurrence, base) ?: return@withContext false
        val now = nowMillis()
        db.taskQueries.updateDue(next, now, taskId)
        db.taskQueries.markPending(now, taskId)
        true
    }
}
