package org.dortador.project.ui.projects

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * État de drag d'une tâche dans la vue Kanban. Suit l'offset du curseur et
 * recalcule dès qu'il change la colonne survolée (rect contenant la position)
 * et l'index d'insertion (centres verticaux des tâches déjà en place dans la
 * colonne cible, sans compter la tâche en cours de drag). Aucune dépendance à
 * [com.valriza.db.Task] : les tâches sont identifiées par des clés [String].
 */
class KanbanDragState {
    var draggingTaskId by mutableStateOf<String?>(null)
    var dragOffsetGlobal by mutableStateOf(Offset.Zero)
    val columnRects = mutableStateMapOf<String, Rect>()
    val taskRects = mutableStateMapOf<String, Rect>()
    /**
     * Maps task key to column id; tasks missing here never count toward an index.
     */
    val taskStatusOf = mutableStateMapOf<String, String>()

    /**
     * Null while nothing is dragged. If column rects overlap, the first matching map entry wins.
     */
    val hoverColumnId by derivedStateOf {
        if (draggingTaskId == null) null else columnRects.entries
            .firstOrNull { it.value.contains(dragOffsetGlobal) }?.key
    }

    /** Index d'insertion — nombre de cartes de la colonne cible dont le
     * centre vertical est au-dessus du curseur. -1 si aucune colonne n'est survolée. */
    val hoverInsertIndex by derivedStateOf {
        val colId = hoverColumnId ?: return@derivedStateOf -1
        val draggedId = draggingTaskId
        val cursorY = dragOffsetGlobal.y
        // The dragged card is skipped so its own rect never shifts the index. Example: centers at
        // 50 and 150 with cursor y 100 give index 1.
        taskRects.entries
            .filter { (id, _) -> taskStatusOf[id] == colId && id != draggedId }
            .sortedBy { it.value.top }
            .count { (_, rect) -> (rect.top + rect.bottom) / 2f < cursorY }
    }
}
