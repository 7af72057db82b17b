/*
 * Recomputes stored progress percentages whenever task or milestone state changes. Each task
 * mutation is written first, then the owning milestone is recomputed from task counts, and that in
 * turn recomputes the milestone's objective. An objective history row is added only when the
 * objective's stored value actually changes. All work runs on Dispatchers.Default.
 */
package org.dortador.project.db

import com.valriza.db.Task
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.repo.ObjectiveProgressHistoryRepository

/**
 * Deterministic rollup engine. Single source of truth for progress:
 *
 *   Task leaf     -> Milestone.progress -> Objective.progress -> History row
 *
 * Recalculation rules
 * -------------------
 *   Milestone.progress = done / total * 100, rounded, 0..100
 *   Objective.progress = avg(milestone.progress) rounded
 *
 * ProgressService walks the tree and writes derived values.
 */
class ProgressService(
    private val db: TeddDatabase,
    private val history: ObjectiveProgressHistoryRepository
) {

    suspend fun recalcMilestone(milestoneId: String): Long = withContext(Dispatchers.Default) {
        val counts = db.taskQueries.countByParent(ParentKind.Milestone.raw, milestoneId).executeAsOne()
        val total = counts.total
        // A null done count is treated as zero.
        val done = counts.done ?: 0L
        // An empty milestone gets 0 rather than dividing by zero. Adding 0.5 before truncating
        // rounds to the nearest value, for example 2 done of 3 gives 66.67 + 0.5 = 67.
        val pct = if (total == 0L) 0L else ((done.toDouble() * 100 / total) + 0.5).toLong().coerceIn(0, 100)
        val now = nowMillis()
        db.milestoneQueries.updateProgress(pct, now, milestoneId)

        // The row is reread only to find its objective. If it is missing, the objective is left as
        // is and the milestone value is still returned.
        val ms = db.milestoneQueries.selectById(milestoneId).executeAsOneOrNull()
            ?: return@withContext pct
        recalcObjective(ms.objective_id)
        pct
    }

    suspend fun recalcObjective(objectiveId: String): Long = withContext(Dispatchers.Default) {
        val milestones = db.milestoneQueries.selectByObjective(objectiveId).executeAsList()
        // With milestones at 50, 100 and 75, the sum is 225, divided by 3 gives 75, and rounding
        // leaves 75. An objective with no milestones gets 0.
        val pct = if (milestones.isEmpty()) 0L
        else ((milestones.sumOf { it.progress }.toDouble() / milestones.size) + 0.5)
            .toLong().coerceIn(0, 100)
        // This is read before the update so the old and new values can be compared. A missing row
        // gives null, which differs from pct.
        val before = db.objectiveQueries.selectById(objectiveId).executeAsOneOrNull()?.progress
        val now = nowMillis()
        db.objectiveQueries.updateProgress(pct, now, objectiveId)
        if (before != pct) history.append(objectiveId, pct, now)
        pct
    }

    suspend fun toggleTask(task: Task) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The direction is chosen from the status on the passed snapshot. Only the completion
        // branch rolls recurring tasks forward.
        if (task.status == "done") db.taskQueries.markPending(now, task.id)
        else {
            db.taskQueries.markDone(now, now, task.id)
            // Roll recurring tasks forward.
            RecurrenceScheduler.onCompleted(db, task.id)
        }
        // Only tasks under a milestone trigger a rollup.
        if (task.parent_kind == ParentKind.Milestone.raw && task.parent_id != null) {
            recalcMilestone(task.parent_id!!)
        }
        notifyLeafIfChanged(db, task)
    }

    suspend fun setTaskStatus(task: Task, status: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        when (status) {
            "pending" -> db.taskQueries.markPending(now, task.id)
            "done" -> {
                db.taskQueries.markDone(now, now, task.id)
                // Roll recurring tasks forward.
                if (task.status != "done") RecurrenceScheduler.onCompleted(db, task.id)
            }
            "skipped" -> db.taskQueries.markSkipped(now, task.id)
            else -> return@withContext
        }
        if (task.parent_kind == ParentKind.Milestone.raw && task.parent_id != null) {
            recalcMilestone(task.parent_id!!)
        }
        notifyLeafIfChanged(db, task)
    }

    suspend fun onTaskCreated(milestoneId: String) { recalcMilestone(milestoneId) }
    suspend fun onTaskDeleted(milestoneId: String) { recalcMilestone(milestoneId) }
    suspend fun onTaskMoved(oldMilestoneId: String?, newMilestoneId: String?) {
        if (oldMilestoneId != null) recalcMilestone(oldMilestoneId)
        // A task moved within the same milestone recalculates it only once.
        if (newMilestoneId != null && newMilestoneId != oldMilestoneId) recalcMilestone(newMilestoneId)
    }
    suspend fun onMilestoneChanged(objectiveId: String) { recalcObjective(objectiveId) }

    suspend fun markObjectiveDone(objectiveId: String) = withContext(Dispatchers.Default) {
        val obj = db.objectiveQueries.selectById(objectiveId).executeAsOneOrNull() ?: return@withContext
        val now = nowMillis()
        // Progress is forced to 100 here, bypassing the milestone average. A later recalcObjective
        // would overwrite it.
        db.objectiveQueries.update(
            obj.category_id, obj.title, obj.description, obj.motivation,
            obj.deadline, obj.year, "done", 100, now, objectiveId,
        )
        if (obj.progress != 100L) history.append(objectiveId, 100L, now)
    }
}
