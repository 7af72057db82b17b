/*
 * Provides a full-screen handwriting editor in a dialog: a top bar, a tool strip, and a page
 * canvas that draws strokes and takes pointer input. One remembered InkEditorState is shared by
 * all parts: the bar and tool strip change it, the page reads its drawing, tool, colour, width and
 * live points, and gestures go to inkGesture. Changes are auto-saved after 1.5 s of quiet, and
 * closing hands the current drawing to onClose. The optional text-reading flow runs in a coroutine
 * and fills a result state, which opens a review dialog; placing or dismissing that dialog clears
 * the result.
 */
package org.dortador.project.ui.notes.ink

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The 0L entry is the theme colour: its swatch is drawn with TeddTokens.ink. The other entries are
 * ARGB values shown through Color(c.toInt()), and the tapped value is stored as state.color.
 */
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
internal val PenWidths = listOf(4f, 8f, 14f)
/**
 * The width buttons draw a dot whose size depends only on the index (4, 8, 12 dp), the same for
 * both tools. A button is marked selected when state.width equals one of these floats exactly.
 */
internal val HighlighterWidths = listOf(18f, 30f, 44f)

/** Eraser hit radius in world px. */
private const val ERASER_RADIUS = 14f

/** Below this distance (world px) a drag adds no new point. */
private const val MIN_STEP = 0.8f

/**
 * The InkEditorState is built from initial only once, so a different initial passed later is
 * ignored while the editor stays composed.
 */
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
    // remember has no key here, so undo history and live strokes survive recomposition but are not
    // reset when initial changes.
    val state = remember { InkEditorState(initial) }

    // "Read text" state: whether a recognition is in flight, and the recognized text pending
    // placement (drives the review dialog).
    val reading = remember { mutableStateOf(false) }
    // A non-null value opens ReadTextDialog, and a blank string still opens it with the "nothing
    // read" message. Placing or closing sets it back to null.
    val readResult = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // When onReadText is null, read stays null, and listOfNotNull in the top bar then leaves out
    // the "Convertir en texte" entry.
    val read: (() -> Unit)? = if (onReadText != null) {
        // The lambda is keyed on state and scope, so recompositions pass the same instance down to
        // the menu.
        remember(state, scope) { { startReadIfReady(state, scope, reading, readResult) } }
    } else null

    // Incremental auto-save: persist 1.5 s after the drawing last changed.
    val drawing = state.drawing
    // Each new drawing value cancels the running effect and starts a new one, so saving waits for
    // a quiet spell. For example, edits at 0 s and 1 s give one save at 2.5 s. The effect also
    // runs on first composition, so the initial drawing is saved after 1.5 s. It is cancelled if
    // the editor leaves composition first.
    LaunchedEffect(drawing) {
        delay(1_500L)
        onSave(state.drawing)
    }

    // Tapping outside does not close the dialog; a dismiss request calls onClose with the current
    // drawing. usePlatformDefaultWidth = false lets the fillMaxSize content cover the screen.
    Dialog(
        onDismissRequest = remember(state, onClose) { { onClose(state.drawing) } },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        inkEditorContent(state, onDelete, onClose, read, budget, reading, readResult, onReadText)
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
    // Keyed on text, so a new recognition result replaces whatever edits were made to the previous
    // one.
    val value = remember(text) { mutableStateOf(text) }
    val shape = RoundedCornerShape(TeddTokens.RLg)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The first padding leaves a margin outside the card, and the last one pads inside the
        // background and border.
        Column(
            modifier = Modifier
                .padding(TeddSpace.s4)
                .widthIn(max = 480.dp)
                .background(TeddTokens.surfaceOverlay, shape)
                .border(1.dp, TeddTokens.line, shape)
                .padding(TeddSpace.s5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) {
            Text("Texte lu", color = TeddTokens.ink, style = TeddType.title2)
            // When the text is blank there is no field and no place buttons, and only "Fermer" is
            // offered.
            if (text.isBlank()) {
                Text(
                    "Rien n'a pu être lu dans ce dessin.",
                    color = TeddTokens.inkMuted, style = TeddType.body,
                )
            } else {
                val fieldStyle = TeddType.bodyLg.copy(color = TeddTokens.ink)
                BasicTextField(
                    value = value.value,
                    onValueChange = { value.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 96.dp)
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                        .border(1.dp, TeddTokens.lineStrong, RoundedCornerShape(TeddTokens.rSm))
                        .padding(TeddSpace.s3),
                    textStyle = fieldStyle,
                    cursorBrush = SolidColor(TeddTokens.ink),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (text.isNotBlank()) {
                    // Both buttons pass the edited text, not the original. The flag is false for
                    // "Ajouter sous le dessin" and true for "Remplacer le dessin".
                    TeddButton("Ajouter sous le dessin", { onPlace(value.value, false) }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm)
                    TeddButton("Remplacer le dessin", { onPlace(value.value, true) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
                }
                TeddButton("Fermer", onClose, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            }
        }
    }
}

// Top bar of the ink editor: done button, status captions, undo/redo and the overflow menu.
@Composable
private fun InkTopBar(
    state: InkEditorState,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    onRead: (() -> Unit)?,
    reading: Boolean,
) {
    // The open state of the overflow menu, local to the bar and lost when the bar leaves
    // composition.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S2),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClose here is the no-argument wrapper built in inkEditorContent, which supplies the
        // current drawing.
        TeddButton("Terminé", onClick = onClose, icon = "check", kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm)
        Spacer(Modifier.weight(1f))
        if (state.full) Text("Dessin plein", style = TeddType.caption, color = TeddTokens.danger)
        if (reading) Text("Lecture de l'écriture…", style = TeddType.caption, color = TeddTokens.inkMuted)
        // Undo and redo stay clickable at all times; canUndo and canRedo only set the opacity
        // (0.35 when unavailable).
        TeddIconButton(onClick = state::undo, modifier = Modifier.alpha(if (state.canUndo) 1f else 0.35f)) {
            Icon(Icons.Default.Undo, contentDescription = "Annuler")
        }
        TeddIconButton(onClick = state::redo, modifier = Modifier.alpha(if (state.canRedo) 1f else 0.35f)) {
            Icon(Icons.Default.Redo, contentDescription = "Refaire")
        }
        Box {
            TeddIconButton(onClick = { menu = true }, active = menu) {
                Icon(Icons.Default.MoreVert, contentDescription = "Plus")
            }
            // listOfNotNull removes the read entry when onRead is null, so the menu has either
            // four or five entries.
            TeddMenu(
                open = menu,
                onDismiss = { menu = false },
                entries = listOfNotNull(
                    onRead?.let { TeddMenuEntry("Convertir en texte", onClick = it, icon = "edit", hint = "écriture manuscrite") },
                    TeddMenuEntry("Agrandir la page", onClick = { state.commit(state.drawing.taller()) }, icon = "arrow-down"),
                    // Once a stylus has been seen, the toggle explains that the finger otherwise scrolls.
                    TeddMenuEntry(
                        "Le doigt dessine",
                        onClick = { state.fingerDraws = !state.fingerDraws },
                        icon = "edit",
                        checked = state.fingerDraws,
                        hint = if (state.stylusSeen) "sinon il fait défiler" else null,
                    ),
                    TeddMenuEntry(
                        "Tout effacer",
                        onClick = { if (!state.drawing.isEmpty) state.commit(state.drawing.with(emptyList())) },
                        icon = "x",
                    ),
                    TeddMenuEntry("Supprimer le dessin", onClick = onDelete, icon = "trash", danger = true),
                ),
                width = 250.dp,
                alignEnd = true,
            )
        }
    }
}

/**
 * Tool selection, colour swatches and width buttons are shown in one row that scrolls sideways on
 * narrow screens. Each button writes straight into the shared state.
 */
@Composable
private fun InkTools(state: InkEditorState) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1),
    ) {
        // Pen and highlighter count as active only while not erasing. They go through pick, while
        // the eraser only sets erasing.
        ToolButton("edit", "Stylo", active = !state.erasing && state.tool == InkTool.Pen) {
            state.pick(InkTool.Pen)
        }
        ToolButton("highlight", "Surligneur", active = !state.erasing && state.tool == InkTool.Highlighter) {
            state.pick(InkTool.Highlighter)
        }
        ToolButton("eraser", "Gomme", active = state.erasing) {
            state.erasing = true
        }
        Divider()
        // Picking a swatch also turns off erasing, so the next drag draws with that colour.
        InkColors.forEach { c ->
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .then(
                        if (!state.erasing && state.color == c)
                            Modifier.border(2.dp, TeddTokens.ink, CircleShape) else Modifier,
                    )
                    .tap { state.color = c; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(22.dp).background(
                    if (c == 0L) TeddTokens.ink else Color(c.toInt()), CircleShape))
            }
        }
        // The yellow swatch appears only while the highlighter is the tool, and it follows the
        // same select-and-stop-erasing rule as the palette.
        if (state.tool == InkTool.Highlighter) {
            // yellow highlighter option
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape)
                    .then(
                        if (!state.erasing && state.color == HIGHLIGHT_YELLOW)
                            Modifier.border(2.dp, TeddTokens.ink, CircleShape) else Modifier,
                    )
                    .tap { state.color = HIGHLIGHT_YELLOW; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.size(22.dp).background(Color(HIGHLIGHT_YELLOW.toInt()), CircleShape)) }
        }
        Divider()
        (if (state.tool == InkTool.Pen) PenWidths else HighlighterWidths).forEachIndexed { i, w ->
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(TeddTokens.RSm))
                    .background(if (!state.erasing && state.width == w) TeddTokens.limeSoft else Color.Transparent)
                    .tap { state.width = w; state.erasing = false },
                contentAlignment = Alignment.Center,
            ) {
                // Dot diameters are 4, 8 and 12 dp for indices 0, 1 and 2, a relative size only
                // and not the stroke width.
                Box(Modifier.size((4 + i * 4).dp).background(TeddTokens.inkMuted, CircleShape))
            }
        }
    }
}

@Composable
private fun ToolButton(icon: String, label: String, active: Boolean, onClick: () -> Unit) {
    // The same active flag sets the background and the icon and label tint.
    val bg = if (active) TeddTokens.limeSoft else Color.Transparent
    Row(
        Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(bg)
            .tap(onClick)
            .padding(horizontal = TeddSpace.s2),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon(icon, size = 16.dp, tint = if (active) TeddTokens.ink else TeddTokens.inkMuted)
        Text(label, color = if (active) TeddTokens.ink else TeddTokens.inkMuted, style = TeddType.caption)
    }
}

@Composable
private fun Modifier.tap(onClick: () -> Unit): Modifier {
    val focus: FocusProperties.() -> Unit = remember { { canFocus = false } }
    val interactionSource = remember { MutableInteractionSource() }
    return this
        .focusProperties(focus)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

@Composable
private fun Divider() {
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(20.dp)
            .background(TeddTokens.line),
    )
}

// ---------- The page ----------

private fun Modifier.inkInput(state: InkEditorState, scale: Float, budget: Int): Modifier = this
    .pointerInput(scale) {
        // pointerInput is keyed on scale, so a change in page width restarts this handler with the
        // new pixels-per-unit factor. awaitEachGesture passes one whole gesture at a time to
        // inkGesture.
        awaitEachGesture {
            inkGesture(state, budget, scale)
        }
    }

// ---- In-app handwriting editor ----------------------------------------------
// ---- Eraser -----------------------------------------------------------------

/** Whether [stroke] comes within 14 units (plus half its own width) of point p. */
internal fun InkStroke.hits(p: Offset): Boolean {
    // The checks below compare p.x with b[0] and b[2] and p.y with b[1] and b[3]. The box is
    // widened by the eraser radius, which gives a quick rejection before any per-segment distance
    // is computed.
    val stroke = this
    val b = stroke.bounds
    val r = ERASER_RADIUS
    if (p.x < b[0] - r || p.x > b[2] + r ||
        p.y < b[1] - r || p.y > b[3] + r
    ) return false
    // The hit distance includes half the stroke width. For a pen stroke of width 8 the reach is 14
    // + 4 = 18 world px.
    val reach = r + stroke.width / 2f
    val pts = stroke.points
    // A single-point stroke is tested against that one point. A stroke with no points skips the
    // loop and returns false.
    if (pts.size == 1) return hypot((pts[0].x - p.x), (pts[0].y - p.y)) <= reach
    // Returns true at the first segment within reach, so later segments are not checked.
    for (i in 1 until pts.size) {
        if (segmentDistance(p, pts[i - 1], pts[i]) <= reach) return true
    }
    return false
}

/**
 * Gives the distance from p to segment a–b by projecting p onto the line and clamping t to [0, 1].
 * For a=(0,0), b=(10,0), p=(15,3): t = 150/100 = 1.5, clamped to 1, so the nearest point is (10,0)
 * and the distance is hypot(5,3) ≈ 5.83. A zero-length segment uses t=0, which is the distance to
 * a.
 */
private fun segmentDistance(p: Offset, a: InkPoint, b: InkPoint): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val len2 = dx * dx + dy * dy
    val t = if (len2 == 0f) 0f
    else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    val cx = a.x + t * dx
    val cy = a.y + t * dy
    return hypot((p.x - cx), (p.y - cy))
}

// ---- Read flow --------------------------------------------------------------

private fun startReadIfReady(
    state: InkEditorState,
    scope: CoroutineScope,
    reading: MutableState<Boolean>,
    readResult: MutableState<String?>,
) {
    // Nothing is started while a read is running or the drawing is empty. reading is set to true
    // before the launch, so a second tap before the coroutine begins is already blocked.
    if (reading.value || state.drawing.isEmpty) return
    reading.value = true
    // The scope comes from rememberCoroutineScope, so the read is cancelled when InkEditor leaves
    // composition. Both state holders go to inkEditorRead.
    scope.launch {
        inkEditorRead(
            state = state,
            readResult = readResult,
            reading = reading,
        )
    }
}

private fun commitReadText(
    onReadText: ((InkDrawing, String, Boolean) -> Unit)?,
    state: InkEditorState,
    readResult: MutableState<String?>,
    edited: String,
    replace: Boolean,
) {
    // Clearing the result first closes the review dialog. The callback then gets the drawing as it
    // is at that moment. Without onReadText, only the dialog closes.
    readResult.value = null
    onReadText?.invoke(state.drawing, edited, replace)
}

// ---- Content ----------------------------------------------------------------

@Composable
private fun inkEditorContent(
    state: InkEditorState,
    onDelete: () -> Unit,
    onClose: (InkDrawing) -> Unit,
    read: (() -> Unit)?,
    budget: Int,
    reading: MutableState<Boolean>,
    readResult: MutableState<String?>,
    onReadText: ((InkDrawing, String, Boolean) -> Unit)?,
) {
    // background comes before safeDrawingPadding, so the colour fills the area behind the system
    // bars while the content stays inside the safe area.
    Column(
        modifier = Modifier.fillMaxSize().background(TeddTokens.bg).safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InkTopBar(
            state = state,
            onDelete = onDelete,
            onClose = remember(onClose, state) { { onClose(state.drawing) } },
            onRead = read,
            reading = reading.value,
        )
        InkTools(state = state)
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
        // weight(1f) gives the page all the height left below the bars and the divider.
        InkPage(state = state, budget = budget, modifier = Modifier.weight(1f))
    }
    // The review dialog sits outside the Column and is drawn over the editor for as long as a
    // result is pending.
    readResult.value?.let { text ->
        ReadTextDialog(
            text = text,
            onPlace = remember(onReadText, state) {
                { edited, replace -> commitReadText(onReadText, state, readResult, edited, replace) }
            },
            onClose = remember { { readResult.value = null } },
        )
    }
}

@Composable
private fun InkPage(state: InkEditorState, budget: Int, modifier: Modifier) {
    // A single cache per page, kept across recompositions and used for every stroke drawn on the
    // canvas.
    val cache = remember { InkPathCache() }
    val ink = TeddTokens.ink
    BoxWithConstraints(modifier) {
        // the page never grows wider than the reading measure plus a margin
        val pageWidth = minOf(maxWidth, TeddSize.measure + 160.dp)
        Box(
            Modifier
                .padding(horizontal = TeddSpace.s2, vertical = TeddSpace.s4)
                .widthIn(max = pageWidth)
                .fillMaxWidth()
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // ink coordinates are in thousandths of the page width
                val scale = constraints.maxWidth / 1000f
                // Height uses the same units as width. A drawing height of 1500 on a 400 dp wide
                // page gives a 600 dp canvas.
                val heightDp = maxWidth * (state.drawing.height / 1000f)
                Canvas(
                    Modifier
                        .fillMaxWidth()
                        .height(heightDp)
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
                        .inkInput(state, scale, budget)
                ) {
                    val strokes = state.drawing.strokes
                    // retain gets the full current stroke list on every draw, before any pathOf
                    // lookup.
                    cache.retain(strokes)
                    for (s in strokes) {
                        // Strokes are drawn in list order, so later strokes paint over earlier
                        // ones.
                        drawStroke(s, cache.pathOf(s, scale), scale, ink)
                    }
                    // the stroke still under the pen is drawn uncached until it commits
                    if (state.live.isNotEmpty() && !state.erasing) {
                        // The live points are copied into a temporary stroke with the current
                        // tool, colour and width, and the copy is not shown while erasing.
                        val pending = InkStroke(state.tool, state.color, state.width, state.live.toList())
                        // The path is rebuilt on every frame because this stroke is not in the
                        // cache.
                        drawStroke(pending, buildPath(pending, scale), scale, ink)
                    }
                }
            }
        }
    }
}
