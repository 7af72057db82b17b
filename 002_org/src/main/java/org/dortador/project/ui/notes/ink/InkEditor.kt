package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.dortador.project.ui.TeddTokens

private val InkColors = listOf(
    0L,
    0xFFE5484D,   // red
    0xFF0B6BCB,   // blue
    0xFF2B9A66,   // green
    0xFFF76B15,   // orange
    0xFF8E4EC6,   // purple
)

/** Yellow stroke colour for the highlighter. */
private const val HIGHLIGHT_YELLOW = 0xFFFFD60A

// Stroke widths in world pixels, three sizes per tool.
private val PenWidths = listOf(4f, 8f, 14f)
private val HighlighterWidths = listOf(18f, 30f, 44f)

/** Eraser hit radius in world px. */
private const val ERASER_RADIUS = 14f

/** Below this distance (world px) a drag adds no new point. */
private const val MIN_STEP = 0.8f

@Composable
fun InkEditor(
    initial: InkDrawing,
    budget: Int,
    onSave: (InkDrawing) -> Unit,
    onDelete: () -> Unit,
    onClose: (InkDrawing) -> Unit,
    /** Optional read-text hook: called with the drawing, the reviewed text and whether it is
     *  marked important. Null ⇒ reading text is not offered. */
    onReadText: ((InkDrawing, String, Boolean) -> Unit)? = null,
) {
    // Keyed on nothing, so a new initial passed after first composition is ignored and the editor
    // keeps its own state.
    val state = remember { InkEditorState(initial) }

    // "Read text" state: whether a recognition is in flight, and the recognized text pending
    // placement (drives the review dialog).
    val reading = remember { mutableStateOf(false) }
    val readResult = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // read stays null exactly when onReadText is null; remembering it on state and scope keeps the
    // same lambda across recompositions.
    val read: (() -> Unit)? = if (onReadText != null) {
        remember(state, scope) { { inkEditorLambda7(state, scope, reading, readResult) } }
    } else null

    // Incremental auto-save: persist 1.5 s after the drawing last changed.
    val drawing = state.drawing
    // Each new drawing cancels the pending delay and restarts it, so a save fires only after 1.5 s
    // without changes, and it reads the latest drawing.
    LaunchedEffect(drawing) {
        delay(1_500L)
        onSave(state.drawing)
    }

    // Closing hands back the current drawing, not the one captured at composition.
    Dialog(
        onDismissRequest = remember(state, onClose) { { onClose(state.drawing) } },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        inkEditorLambda10(state, onDelete, onClose, read, budget, reading, readResult, onReadText)
    }
}

/**
 * Review the recognized text before it is placed: the user can edit it, then place it (with an
 * important flag) or dismiss.
 */
@Composable
private fun ReadTextDialog(
    text: String,
    onPlace: (String, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on text, so a newly recognized text replaces any earlier edits.
    val value = remember(text) { mutableStateOf(text) }
    val shape = RoundedCornerShape(TeddTokens.RLg)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        readTextDialogLambda3(shape, text, value, onPlace, onClose)
    }
}
