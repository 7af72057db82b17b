/*
 * Reports a task's change in doneness, with its parcours skill, through an optional hook. A task
 * counts as done when its status is "done" or its project status is terminal. The skill comes from
 * the parent project's parcours step, or from a milestone's objective when that objective has a
 * step. Callers pass the task as read before their write, and notifyLeafIfChanged reads it again
 * afterwards.
 */
package org.dortador.project.db

import com.valriza.db.Task
import com.valriza.db.TeddDatabase

object TaskHooks {
    /** (parcoursSkillId, taskId, done) */
    var leafChanged: (suspend (String, String, Boolean) -> Unit)? = null
}

fun isTaskDone(db: TeddDatabase, task: Task): Boolean {
    if (task.status == "done") return true
    val statusId = task.status_id ?: return false
    // A missing status row counts as not done.
    val status = db.projectStatusQueries.selectById(statusId).executeAsOneOrNull() ?: return false
    return status.is_terminal == 1L
}

/** Notifies the leaf hook for a milestone task or parcours-project task,
 *  only when its doneness actually flipped. */
suspend fun notifyLeafIfChanged(db: TeddDatabase, before: Task) {
    // With no hook set, nothing is read from the database.
    val hook = TaskHooks.leafChanged ?: return
    val after = db.taskQueries.selectByIdAnyState(before.id).executeAsOneOrNull() ?: return
    val wasDone = isTaskDone(db, before)
    val nowDone = isTaskDone(db, after)
    // Unchanged doneness, such as done before and after, sends nothing.
    if (wasDone == nowDone) return
    val skillId = parcoursSkillOf(db, after) ?: return
    hook(skillId, after.id, nowDone)
}

fun parcoursSkillOf(db: TeddDatabase, task: Task): String? = when (task.parent_kind) {
    "project" -> {
        val projectId = task.parent_id ?: return null
        db.parcoursStepQueries.selectByProject(projectId).executeAsOneOrNull()?.skill_id
    }
    "milestone" -> {
        val milestoneId = task.parent_id ?: return null
        val milestone = db.milestoneQueries.selectById(milestoneId).executeAsOneOrNull() ?: return null
        val objective = db.objectiveQueries.selectById(milestone.objective_id).executeAsOneOrNull() ?: return null
        if (objective.step_id != null) objective.skill_id else null
    }
    else -> null
}
