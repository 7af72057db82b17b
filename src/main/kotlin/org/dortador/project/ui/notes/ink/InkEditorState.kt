package org.dortador.project.ui.notes.ink

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.dortador.project.ui.notes.ink.InkStroke.Companion.INK

/**
 * Undoable drawing state. An edit is always a new [drawing] value, and undo
 * history is the list of earlier values.
 */
class InkEditorState(initial: InkDrawing) {
    var drawing: InkDrawing by mutableStateOf(initial)
        private set

    /** The stroke currently being drawn. */
    val live = mutableStateListOf<InkPoint>()

    var tool by mutableStateOf(InkTool.Pen)
    var erasing by mutableStateOf(false)
    var color by mutableStateOf(INK)
    var width by mutableStateOf(PenWidths[1])
    var fingerDraws by mutableStateOf(true)
    var stylusSeen by mutableStateOf(false)

    /** The surface is full; reset on undo. */
    var full by mutableStateOf(false)

    private val undoStack = ArrayDeque<InkDrawing>()
    private val redoStack = ArrayDeque<InkDrawing>()
    private var version by mutableIntStateOf(0)
    /**
     * Reading version makes these observable. The stacks are plain deques, so Compose re-reads
     * canUndo and canRedo only because every stack change bumps version.
     */
    val canUndo get() = version.let { undoStack.isNotEmpty() }
    val canRedo get() = version.let { redoStack.isNotEmpty() }

    /** Records [next] as the new state. [before] is the state the edit started
     *  from — pass it explicitly when several edits land in one step, because
     *  reading [drawing] mid-way would record a partial state rather than the
     *  original. */
    fun commit(next: InkDrawing, before: InkDrawing = drawing) {
        undoStack.addLast(before)
        // History keeps at most 200 steps, and the oldest is dropped first.
        if (undoStack.size > 200) undoStack.removeFirst()
        // A new edit starts a new branch of history, so anything that was undone is gone.
        redoStack.clear()
        drawing = next
        version += 1
    }

    /** Replaces the state WITHOUT an undo step, for a live gesture that is
     *  committed as one step later. */
    fun preview(next: InkDrawing) { drawing = next }

    fun undo() {
        val prev = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(drawing)
        drawing = prev
        full = false
        version += 1
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(drawing)
        drawing = next
        version += 1
    }

    fun pick(t: InkTool) {
        erasing = false
        // Tapping the active tool only leaves eraser mode, and width and colour are kept.
        if (t == tool) return
        tool = t
        width = if (t == InkTool.Pen) PenWidths[1] else HighlighterWidths[1]
        // The highlighter defaults to yellow — unless the user already chose
        // another colour.
        if (t == InkTool.Highlighter && color == INK) color = 0xFFFFD60A
        // Going back to the pen, only the highlighter yellow reverts to ink, and any other colour
        // stays.
        if (t == InkTool.Pen && color == 0xFFFFD60A) color = INK
    }
}
