/*
 * Appends a trimmed subtask after the item's existing subtasks, then realigns the item; blank
 * labels insert nothing and return null.
 */
package org.dortador.project.db

public suspend fun PomodoroService.addSubtaskInner(label: String, itemId: String): String? {
    val text = label.trim()
    if (text.isEmpty()) return null
    val next = (db.pomodoroCheckQueries.selectByItem(itemId).executeAsList()
        .maxOfOrNull { it.order_index } ?: -1L) + 1
    val now = nowMillis()
    val id = newId("pc")
    db.pomodoroCheckQueries.insert(
        id = id,
        item_id = itemId,
        label = text,
        note = null,
        checked = 0L,
        order_index = next,
        created_at = now,
        updated_at = now,
    )
    alignWithSubtasks(itemId)
    return id
}
