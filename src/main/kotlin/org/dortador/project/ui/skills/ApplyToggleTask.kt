package org.dortador.project.ui.skills

import com.valriza.db.Task

/**
 * Coche / décoche une tâche dans sa colonne :
 * - hors projet → bascule via `toggleTask` ;
 * - sur un PROJET → déplace la carte vers une colonne TERMINALE si elle était ouverte,
 *   sinon la rouvre vers une colonne NON-terminale. `cols` = statuts du projet parent, triés.
 */
internal suspend fun applyToggleTask(model: SkillsModel, task: Task, wasDone: Boolean) {
    if (task.parent_kind != "project") {
        model.repos.progress.toggleTask(task)
        return
    }
    val cols = model.projectStatuses.filter { it.project_id == task.parent_id }.sortedBy { it.order_index }
    val targetCol = if (wasDone) cols.firstOrNull { it.is_terminal == 0L }   // rouvrir → 1re colonne non terminale
                    else cols.firstOrNull { it.is_terminal == 1L }            // cocher → colonne terminale
    // Toggle back only if still "done", so an already reopened task is not flipped again.
    if (wasDone && task.status == "done") model.repos.progress.toggleTask(task)   // rouvre
    if (!wasDone) model.repos.progress.toggleTask(task)                           // coche
    // No move when the project has no matching column or the card already sits there.
    if (targetCol != null && targetCol.id != task.status_id) {
        model.repos.tasks.moveToStatus(task.id, targetCol.id, task.order_index)
    }
}
