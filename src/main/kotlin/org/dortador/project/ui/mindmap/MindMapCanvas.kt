/*
 * Renders an interactive mind map in Compose. The canvas builds a layout from the model's nodes
 * through the layout engine, publishes it back to the model, and draws it through the painter
 * under a camera transform that translates and then scales. When the layout changes, each node
 * morphs from its previous rect to its new one while an Animatable runs from 0 to 1. Pointer
 * gestures and key shortcuts turn screen points into world points through the camera and call
 * model operations, and an inline text editor is laid over the edited node in screen space.
 * Effects clear centerRequest and freshIds after acting on them; fitRequest is a counter whose
 * increments trigger a refit.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.ui.LocalTeddColors
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun rememberMindMapPalette(mapColor: String?): MindMapPalette {
    // Both the root colour and the palette are remembered per mapColor and theme colours. A
    // missing or unparsable mapColor falls back to the notes colour, because parseHexColor returns
    // null for bad input.
    val colors = LocalTeddColors.current
    val fallback = TeddTokens.modNotes
    val root = remember(mapColor, colors) { mapColor?.let(::parseHexColor) ?: fallback }
    // Branch hues, one list per theme, in the same order.
    val lightList = listOf(
        0xFF2563EB, // blue
        0xFFD97706, // amber
        0xFF059669, // emerald
        0xFFDB2777, // pink
        0xFF7C3AED, // violet
        0xFF0891B2, // cyan
        0xFFDC2626, // red
        0xFF65A30D, // lime
    )
    val darkList = listOf(
        0xFF60A5FA, // blue
        0xFFFBBF24, // amber
        0xFF34D399, // emerald
        0xFFF472B6, // pink
        0xFFA78BFA, // violet
        0xFF22D3EE, // cyan
        0xFFF87171, // red
        0xFFA3E635, // lime
    )
    // The choice is only read inside the remember below, so the palette changes only when mapColor
    // or colors change.
    val palette = if (colors.isDark) darkList else lightList
    return remember(mapColor, colors) {
        MindMapPalette(root, palette.map { Color(it) }, colors.isDark)
    }
}

/**
 * Accepts RRGGBB or AARRGGBB, with or without a leading '#'. For example, "#FF8800" has 6 digits,
 * so it becomes 0xFF000000 or 0xFF8800, which is fully opaque. Any other length, or text that is
 * not hex, gives null.
 */
fun parseHexColor(hex: String): Color? {
    val value = hex.removePrefix("#")
    if (value.length != 6 && value.length != 8) return null
    val longValue = value.toLongOrNull(16) ?: return null
    return if (value.length == 6) Color(0xFF000000L or longValue) else Color(longValue)
}

/**
 * Layout rects store width and height, while Compose Rects store right and bottom edges, so the
 * size is added to left and top.
 */
fun LayoutRect.toCompose(): Rect = Rect(left, top, left + width, top + height)

/**
 * The camera is kept for the lifetime of the composition, so zoom and pan survive recomposition.
 */
@Composable
fun rememberMindMapCamera(): MindMapCamera = remember { MindMapCamera() }

@Composable
fun MindMapCanvas(
    model: MindMapModel,
    camera: MindMapCamera,
    mode: LayoutMode,
    painter: MindMapPainter,
    modifier: Modifier = Modifier,
    inlineEdit: Boolean = true,
    onOpenNotes: (String) -> Unit = {},
    onRequestDelete: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val nodes = model.nodes
    val collapsed = model.collapsed
    // The engine measures through the painter, so it is rebuilt only when the painter changes.
    val engine = remember(painter) { MindMapLayoutEngine(painter.measure) }
    // The layout is recomputed only when nodes, collapsed state, mode or engine change. setRoot
    // runs first so the painter knows the root, which is the first node with no parent (or null if
    // there is none).
    val layout = remember(nodes, collapsed, mode, engine) {
        painter.setRoot(nodes.firstOrNull { it.parent_id == null }?.id)
        engine.layout(model.layoutNodes(), collapsed, mode)
    }
    // Publish the current layout to the model once composition has been applied.
    SideEffect { if (model.layout !== layout) model.layout = layout }
    // The pointerInput(Unit) blocks never restart, so they read the layout through this state to
    // hit-test against the latest layout.
    val currentLayout by rememberUpdatedState(layout)
    // Snapshot of node id to compose Rect. Animatable drives the morph.
    val morph = remember { Animatable(1f) }
    // Holds the rects of the previous layout. It is empty at first, so the first layout appears
    // without a morph.
    var from by remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }

    // Run morph when layout changes.
    LaunchedEffect(layout) {
        // The morph runs from 0 to 1 over 200 ms. If a newer layout cancels this effect during the
        // animation, the next line is skipped and the next morph starts from the older snapshot.
        if (from.isNotEmpty() && layout.nodes.isNotEmpty()) {
            morph.snapTo(0f)
            morph.animateTo(1f, tween(200))
        }
        from = layout.nodes.associate { it.id to it.rect.toCompose() }
    }
    // Auto-fit the map, unless the user has touched the viewport and no fit
    // has been requested yet.
    val fitToken = model.fitRequest
    // Reruns when the fit counter, viewport size or root id changes. A viewport the user has
    // touched is left alone until fitRequest has been raised above zero, after which every rerun
    // fits again and touched is reset.
    LaunchedEffect(fitToken, camera.viewport, layout.rootId) {
        if (layout.nodes.isNotEmpty() && camera.viewport != IntSize.Zero &&
            !(camera.touched && model.fitRequest <= 0)
        ) {
            camera.fit(layout.bounds.toCompose(), camera.touched)
            camera.touched = false
        }
    }
    // Host-requested centering: pan to the node, then clear the request.
    val centerToken = model.centerRequest
    LaunchedEffect(centerToken, layout) {
        // Returns early when there is no request or the node is not in this layout. Because the
        // effect is keyed on layout, the request stays pending until a layout contains that node.
        val id = model.centerRequest ?: return@LaunchedEffect
        val target = layout.byId[id]?.rect?.toCompose() ?: return@LaunchedEffect
        camera.ensureVisible(target, center = true)
        model.centerRequest = null
    }
    // Drop the fresh-node highlights after three seconds.
    val fresh = model.freshIds
    // A new set restarts the three-second timer. Clearing the set to empty reruns the effect,
    // which then does nothing.
    LaunchedEffect(fresh) {
        if (model.freshIds.isNotEmpty()) {
            delay(3000)
            model.freshIds = emptySet()
        }
    }

    val focusRequester = remember { FocusRequester() }
    val canvasBg = TeddTokens.bg
    Box(
        modifier = modifier
            .clipToBounds()
            .background(canvasBg)
            .onSizeChanged { camera.viewport = it }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                // Map shortcuts are ignored while a node is being edited inline.
                if (model.editingId != null) return@onKeyEvent false
                // Returns whether the key was consumed, so unhandled keys keep propagating.
                handleKey(event, model, camera, scope, onOpenNotes, onRequestDelete)
            }
            // Pinch and drag to zoom and pan.
            .pointerInput(Unit) {
                // With panZoomLock off, one gesture can zoom and pan at once. Zoom is applied
                // around the centroid before the pan.
                detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
                    if (zoom != 1f) camera.zoomAt(centroid, zoom)
                    if (pan != Offset.Zero) camera.pan(pan)
                }
            }
            // Tap selects, double-tap edits, long-press opens notes.
            .pointerInput(Unit) {
                detectTapGestures(
                    onDoubleTap = { p ->
                        val w = camera.toWorld(p)
                        currentLayout.hit(w.x, w.y)?.let {
                            // Without inline editing, a double tap falls back to selecting the
                            // node and opening its notes.
                            if (inlineEdit) model.startEdit(it.id)
                            else { model.select(it.id); onOpenNotes(it.id) }
                        }
                    },
                    onLongPress = { p ->
                        val w = camera.toWorld(p)
                        currentLayout.hit(w.x, w.y)?.let { model.select(it.id); onOpenNotes(it.id) }
                    },
                ) { p ->
                    // Tap focuses canvas so arrow keys reach us.
                    focusRequester.requestFocus()
                    // A tap on empty space clears the selection.
                    val w = camera.toWorld(p)
                    val hit = currentLayout.hit(w.x, w.y)
                    if (hit == null) model.select(null) else model.select(hit.id)
                }
            }
            // Dragging a node onto another moves it under that node; the root stays put.
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this detector see the press even when another
                    // pointer handler has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val start = camera.toWorld(down.position)
                    val dragged = currentLayout.hit(start.x, start.y) ?: return@awaitEachGesture
                    // The root (depth 0) cannot be dragged, and a press on empty space is ignored.
                    if (dragged.depth == 0) return@awaitEachGesture
                    // Returns null if the pointer lifts or the gesture is cancelled before passing
                    // touch slop, so short presses never reparent.
                    val slop = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                        ?: return@awaitEachGesture
                    var last = slop.position
                    // The drag returns false when cancelled. Otherwise last holds the final
                    // pointer position in screen space.
                    val dropped = drag(slop.id) { change -> last = change.position; change.consume() }
                    if (!dropped) return@awaitEachGesture
                    val end = camera.toWorld(last)
                    val target = currentLayout.hit(end.x, end.y) ?: return@awaitEachGesture
                    // Dropping on empty space or back on the dragged node itself changes nothing.
                    if (target.id != dragged.id) model.reparent(dragged.id, target.id)
                }
            }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // Mouse wheel zooms around the pointer.
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        val change = ev.changes.firstOrNull() ?: continue
                        if (change.scrollDelta.y != 0f) {
                            // A positive scroll delta zooms out by 0.92, and a negative one zooms
                            // in by 1.08. Only the first change of each event is examined.
                            val factor = if (change.scrollDelta.y > 0f) 0.92f else 1.08f
                            camera.zoomAt(change.position, factor)
                            change.consume()
                        }
                    }
                }
            },
    ) {
        // Search matches are highlighted only while the search panel is open and the query is not
        // blank. Node colours that fail to parse are left out of the map.
        val marks = MindMapPainter.Marks(
            model.selectedId, model.editingId, model.matches,
            model.searchOpen && model.search.isNotBlank(), model.freshIds, model.noteCounts,
            nodes.mapNotNull { n -> n.color?.let(::parseHexColor)?.let { n.id to it } }.toMap(),
        )
        // One Canvas draw pass; world space scaled by camera scale.
        Box(
            Modifier.fillMaxSize().drawBehind {
                // Camera values, morph progress and the previous snapshot are read once per draw
                // pass, so they stay consistent within a frame.
                val s = camera.scale
                val offset = camera.offset
                val morphT = morph.value
                val previous = from
                withTransform(
                    {
                        translate(offset.x, offset.y)
                        scale(s, s, Offset.Zero)
                    },
                ) {
                    with(painter) {
                        // The visible world rect inverts the transform: world = (screen − offset)
                        // / s. For example, offset (100, 50), s = 2 and an 800×600 canvas give
                        // Rect(−50, −25, 350, 275).
                        drawMindMap(
                            currentLayout,
                            Rect(
                                -offset.x / s,
                                -offset.y / s,
                                (size.width - offset.x) / s,
                                (size.height - offset.y) / s,
                            ),
                            s,
                            marks,
                            { node ->
                                val to = node.rect.toCompose()
                                // A node without a previous rect is drawn at its final position
                                // and fades in through the alpha lambda below. For example, at
                                // morphT 0.5 a node moving from x = 0 to x = 100 is drawn at x =
                                // 50.
                                if (morphT >= 1f) to else previous[node.id]?.let { lerpRect(it, to, morphT) } ?: to
                            },
                            { if (morphT >= 1f || previous.containsKey(it.id)) 1f else morphT },
                        )
                    }
                }
            },
        )
        // Inline editor sits in screen space on top of the editing node.
        val editing = model.editingId?.let { layout.byId[it] }
        // The editor is shown only when inline editing is on and the edited node is present in the
        // current layout.
        if (inlineEdit && editing != null) {
            NodeEditor(
                placed = editing,
                camera = camera,
                painter = painter,
                onCommit = { text -> model.commitEdit(editing.id, text); focusRequester.requestFocus() },
                onCancel = { model.editingId = null; focusRequester.requestFocus() },
            )
        }
    }
}

/**
 * Interpolates top-left and size linearly. t = 0 gives from, and t = 1 gives to.
 */
private fun lerpRect(from: Rect, to: Rect, t: Float): Rect = Rect(
    offset = lerp(from.topLeft, to.topLeft, t),
    size = Size(
        from.width + (to.width - from.width) * t,
        from.height + (to.height - from.height) * t,
    ),
)

@Composable
private fun NodeEditor(
    placed: PlacedNode,
    camera: MindMapCamera,
    painter: MindMapPainter,
    onCommit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val density = LocalDensity.current
    // Keyed on the node id, so switching to another node resets the text and puts the cursor at
    // the end.
    var value by remember(placed.id) { mutableStateOf(TextFieldValue(placed.node.text, TextRange(placed.node.text.length))) }
    val focus = remember { FocusRequester() }
    // Guards against committing twice, for example when Enter commits and the resulting focus loss
    // would otherwise commit again.
    var done by remember(placed.id) { mutableStateOf(false) }
    val finish = {
        if (!done) {
            done = true
            onCommit(value.text)
        }
    }

    // Focuses the field once per edited node so typing starts immediately.
    LaunchedEffect(placed.id) { focus.requestFocus() }

    val rect = placed.rect
    val scale = camera.scale
    val cameraOffset = camera.offset
    // The root (depth 0) gets the larger title style on the action colour; every other node gets
    // body text on the surface colour.
    val basis = if (placed.depth == 0) TeddType.title2 else TeddType.body
    val label = if (placed.depth == 0) basis.copy(color = TeddTokens.onAction, fontSize = 18.sp, lineHeight = 23.sp) else basis.copy(color = TeddTokens.ink, fontSize = 14.sp, lineHeight = 19.sp)
    val background = if (placed.depth == 0) TeddTokens.action else TeddTokens.surface

    // Losing focus commits only when the text differs from the node's text and nothing has been
    // committed or cancelled yet.
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        modifier = Modifier
            .offset {
                // Uses the same world-to-screen mapping as the drawing (world × scale + offset).
                // The graphicsLayer then scales about the top-left corner, so the field tracks the
                // node's zoom. The width is the node width in world units, at least 120, converted
                // as pixels before scaling.
                IntOffset((rect.left * scale + cameraOffset.x).roundToInt(), (rect.top * scale + cameraOffset.y).roundToInt())
            }
            .graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0f, 0f) }
            .width(with(density) { max(rect.width, 120f).toDp() })
            .background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .focusRequester(focus)
            .onFocusChanged { if (!it.isFocused && !done && value.text != placed.node.text) finish() }
            .onPreviewKeyEvent { event ->
                when {
                    // Only key-down events are handled. Shift+Enter falls through to the text
                    // field. Escape sets done before cancelling, so the focus loss that follows
                    // does not commit.
                    event.type != KeyEventType.KeyDown -> false
                    (event.key == Key.Enter || event.key == Key.NumPadEnter) && !event.isShiftPressed -> { finish(); true }
                    event.key == Key.Escape -> { done = true; onCancel(); true }
                    else -> false
                }
            },
        textStyle = label,
        cursorBrush = SolidColor(TeddTokens.action),
    )
}

/**
 * Returns true when the key was consumed. Meta counts as Ctrl, and only key-down events are
 * handled.
 */
private fun handleKey(
    event: KeyEvent,
    model: MindMapModel,
    camera: MindMapCamera,
    scope: CoroutineScope,
    onOpenNotes: (String) -> Unit,
    onRequestDelete: (String) -> Unit,
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val ctrl = event.isCtrlPressed || event.isMetaPressed
    val selected = model.selectedId
    val root = model.root?.id
    return when (event.key) {
        // Alt+arrows reorder siblings; plain arrows navigate.
        Key.DirectionLeft -> { if (event.isAltPressed) model.moveAmongSiblings(-1) else model.selectHorizontal(toRight = false); true }
        Key.DirectionRight -> { if (event.isAltPressed) model.moveAmongSiblings(1) else model.selectHorizontal(toRight = true); true }
        // With nothing selected, up and down select the root instead of moving.
        Key.DirectionUp -> { if (event.isAltPressed) model.moveAmongSiblings(-1) else if (selected == null) model.select(root) else model.selectSibling(-1); true }
        Key.DirectionDown -> { if (event.isAltPressed) model.moveAmongSiblings(1) else if (selected == null) model.select(root) else model.selectSibling(1); true }
        // Tab adds a child and Shift+Tab adds a sibling. Both are consumed, so focus does not move
        // away from the canvas.
        Key.Tab -> { if (event.isShiftPressed) model.addSibling() else model.addChild(); true }
        Key.Enter, Key.NumPadEnter -> {
            if (selected != null) model.startEdit(selected) else if (root != null) model.select(root)
            true
        }
        Key.Escape -> {
            // Escape first closes and clears an open search, and only otherwise clears the
            // selection.
            if (model.searchOpen) { model.searchOpen = false; model.search = "" } else model.select(null)
            true
        }
        Key.Spacebar -> { model.toggleCollapse(); true }
        // Deletion is only requested; the host callback decides whether the node is removed.
        Key.Delete, Key.Backspace -> {
            if (selected != null) onRequestDelete(selected)
            true
        }
        Key.F -> {
            // Ctrl+F opens search. Plain F centers the selection using model.layout, which the
            // canvas published earlier through SideEffect.
            if (ctrl) model.searchOpen = true
            else if (selected != null) {
                // F centers on the selection.
                model.centerRequest = selected
                model.layout.byId[selected]?.let { node ->
                    scope.launch { camera.ensureVisible(node.rect.toCompose(), center = true) }
                }
            }
            true
        }
        Key.N -> {
            if (!ctrl && selected != null) onOpenNotes(selected)
            // Returns !ctrl, so Ctrl+N is left unconsumed for other handlers.
            !ctrl
        }
        Key.Plus, Key.Equals, Key.NumPadAdd -> {
            if (ctrl) {
                // Zooms by 1.2 around the viewport centre. The minus branch uses 1/1.2, so zooming
                // in and then out restores the scale.
                val center = camera.viewport.width / 2f
                camera.zoomAt(Offset(center, camera.viewport.height / 2f), 1.20f)
                true
            } else false
        }
        Key.Minus, Key.NumPadSubtract -> {
            if (ctrl) {
                val center = camera.viewport.width / 2f
                camera.zoomAt(Offset(center, camera.viewport.height / 2f), 1f / 1.20f)
                true
            } else false
        }
        Key.Zero, Key.NumPad0 -> {
            // Incrementing fitRequest reruns the fit effect. Because the counter is then above
            // zero, the fit also applies after the user has moved the viewport.
            if (ctrl) { model.fitRequest = model.fitRequest + 1; true } else false
        }
        else -> false
    }
}
