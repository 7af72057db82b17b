/*
 * Turns a standalone item into a subtask: a check row copying its state and source goes under the
 * parent, the original is soft-deleted, and a quick parent gains the minutes, all in one
 * transaction.
 */
package org.dortador.project.db

public suspend fun PomodoroService.placeUnderInner(
    childId: String,
    parentId: String,
    label: String,
    minutes: Long?,
): Boolean {
    // Self-parenting and missing items return false before any write.
    if (childId == parentId) return false
    val child = items.byId(childId) ?: return false
    val parent = items.byId(parentId) ?: return false
    // Un élément qui a déjà des sous-tâches ne peut pas devenir une sous-tâche.
    if (db.pomodoroCheckQueries.selectByItem(childId).executeAsList().isNotEmpty()) return false
    val now = nowMillis()
    val next = (db.pomodoroCheckQueries.selectByItem(parentId).executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1
    // Zero or negative minutes become null, so they are neither stored nor added to the parent.
    val kept = minutes?.takeIf { it > 0 }
    db.transaction {
        db.pomodoroCheckQueries.insertFull(
            id = newId("pc"),
            item_id = parentId,
            label = label.trim().ifEmpty { "Sans titre" },
            note = null,
            checked = child.completed,
            order_index = next,
            source_type = child.source_type,
            source_id = child.source_id,
            estimated_minutes = kept,
            created_at = now,
            updated_at = now,
        )
        db.pomodoroItemQueries.softDelete(deleted_at = now, updated_at = now, id = childId)
        // Un parent rapide reprend l'estimation de l'étape adoptée.
        if (kept != null && parent.source_type == "quick") {
            db.pomodoroItemQueries.updateEstimatedMinutes(
                (parent.estimated_minutes ?: 0L) + kept, now, parentId,
            )
        }
    }
    alignWithSubtasks(parentId)
    return true
}
