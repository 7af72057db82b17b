package org.dortador.project.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Padding du contenu selon le côté : le bord extérieur reçoit s4, le côté poignée s2
 * (s3 en haut, s4 en bas).
 */
fun paneContentPadding(side: PaneSide): PaddingValues = when (side) {
    // The outer edge gets s4 and the handle side s2, so content does not crowd the handle.
    PaneSide.Left -> PaddingValues(start = TeddSpace.s4, top = TeddSpace.s3, end = TeddSpace.s2, bottom = TeddSpace.s4)
    PaneSide.Right -> PaddingValues(start = TeddSpace.s2, top = TeddSpace.s3, end = TeddSpace.s4, bottom = TeddSpace.s4)
}

/** Largeur de la poignée [HANDLE_WIDTH] et air de 4 dp [HANDLE_AIR]. */
val HANDLE_WIDTH = 9.dp
val HANDLE_AIR = 4.dp

/**
 * Panneau latéral redimensionnable et persistant. Chaque instance déclare ses bornes
 * ([PaneSpec]) ; `spec.key` identifie la valeur persistée.
 *
 * Drag aligné sur le curseur de redimensionnement horizontal : Gauche → le panneau grandit
 * quand la souris va à droite ; Droite → à gauche. Le repli est rendu par [collapsedContent]
 * (par défaut une bande avec le bouton redéplier). Les largeurs et états sont calculés par
 * [PaneMath].
 */
@Composable
fun TeddSidePane(
    spec: PaneSpec,
    modifier: Modifier = Modifier,
    side: PaneSide = PaneSide.Left,
    /** Titre du cran replié (description du bouton redéplier). */
    title: String = "",
    /** TeddIcon() du cran replié par défaut. */
    icon: String = "list",
    /** Padding du contenu déplié. */
    contentPadding: PaddingValues = paneContentPadding(side),
    /** Cran replié sur-mesure ; reçoit le callback de redéploiement. */
    collapsedContent: (@Composable (expand: () -> Unit) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val settings = LocalAppSettings.current
    val raw = settings.pane(spec.key)
    // An empty stored string counts as absent, so restore falls back to the defaults, just as it
    // does for null.
    val persisted = raw?.takeIf { it.isNotEmpty() }

    // Source de vérité du panneau. La valeur persistée n'est réappliquée que hors geste,
    // pour ne pas écraser l'état optimiste pendant le drag.
    var shape by remember(spec.key) { mutableStateOf(PaneMath.restore(spec, persisted)) }
    var dragging by remember { mutableStateOf(false) }
    // Un geste n'écrit qu'au relâchement — et seulement s'il a bougé (un simple clic sur la poignée
    // ne crée pas de ligne).
    var touched by remember { mutableStateOf(false) }
    LaunchedEffect(persisted) {
        val confirmed = PaneMath.restore(spec, persisted)
        // Skipped while dragging so a persisted value arriving mid-gesture cannot overwrite the
        // optimistic width. It runs again only when persisted changes.
        if (!dragging && confirmed != shape) shape = confirmed
    }
    // Largeur brute accumulée pendant un geste : initialisée au début, la translation s'y ajoute
    // et PaneMath.shape en dérive la forme.
    var anchorWidth by remember { mutableStateOf(shape.width) }
    // Interpolée entre les crans posés ; `snap` pendant le geste pour suivre la translation au frame.
    val width by animateDpAsState(
        shape.width,
        animationSpec = if (dragging) snap() else tween(durationMillis = 160),
        label = "largeur du panneau",
    )

    // Expanding uses the default width clamped into [min, max]. For example, a default of 400 dp
    // with a max of 360 dp opens at 360 dp.
    val expand = {
        commit(spec, settings, { shape = it }, PaneMath.Shape(false, spec.default.coerceIn(spec.min, spec.max)))
    }

    // Contenu du panneau : bande repliée ou contenu avec son padding.
    val panel: @Composable () -> Unit = {
        Box(
            Modifier.paneWidth { width }.fillMaxHeight().clipToBounds(),
        ) {
            if (shape.collapsed) {
                // With no collapsedContent, the default strip is shown; both receive the same
                // expand callback.
                collapsedContent?.invoke(expand) ?: CollapsedStrip(title, icon, expand)
            } else {
                Box(Modifier.fillMaxSize().padding(contentPadding)) {
                    RecompositionProbe("pane.${spec.key}")
                    content()
                }
            }
        }
    }

    // Densité lue à la composition pour convertir la translation px en dp.
    val density = LocalDensity.current
    val handle: @Composable () -> Unit = {
        PaneHandle(
            dragging = dragging,
            onStart = { dragging = true; touched = false; anchorWidth = shape.width },
            onDrag = { dx ->
                touched = true
                // À gauche le panneau grandit vers la droite ; à droite, vers la gauche.
                val translation = with(density) { dx.toDp() }
                anchorWidth += if (side == PaneSide.Left) translation else -translation
                // Forme purement locale : la persistance ne survient qu'au relâchement.
                // La largeur est arrondie au dp entier.
                val next = PaneMath.shape(spec, anchorWidth.value.roundToInt().dp)
                if (next != shape) shape = next
            },
            onEnd = {
                dragging = false
                if (touched) commit(spec, settings, { shape = it }, shape)
            },
            onReset = {
                // Efface la valeur persistée et revient à la forme par défaut.
                settings.applyPane(spec.key, null)
                shape = PaneMath.restore(spec, null)
            },
        )
    }

    // The handle always sits on the inner edge: after the panel on the left side, before it on the
    // right side.
    Row(modifier.fillMaxHeight()) {
        if (side == PaneSide.Left) {
            panel()
            handle()
        } else {
            handle()
            panel()
        }
    }
}

/** Impose une largeur de layout fixe (min = max) avant le clip, quel que soit le contenu. */
private fun Modifier.paneWidth(width: () -> Dp): Modifier = layout { measurable, constraints ->
    val px = width().roundToPx().coerceAtLeast(0)
    val placeable = measurable.measure(constraints.copy(minWidth = px, maxWidth = px))
    // The height is the child's; only the width is imposed.
    layout(px, placeable.height) { placeable.place(0, 0) }
}

/** Pose un cran persisté : état optimiste puis applyPane. */
private fun commit(
    spec: PaneSpec,
    settings: AppSettings,
    setShape: (PaneMath.Shape) -> Unit,
    target: PaneMath.Shape,
) {
    val stored = PaneMath.store(target)
    // Local state is set to restore(store(target)), not to target, so it matches what a reload of
    // the stored value yields. The LaunchedEffect then finds confirmed equal to shape and leaves
    // it alone. The state is set before applyPane writes.
    setShape(PaneMath.restore(spec, stored))
    settings.applyPane(spec.key, stored)
}

/** Poignée qui pilote le drag, se surligne au survol ou pendant le drag et réinitialise au
 *  double-clic. */
@Composable
private fun PaneHandle(
    dragging: Boolean,
    onStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onEnd: () -> Unit,
    onReset: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The highlight stays during a drag even when the cursor leaves the 9 dp handle.
    val active = hovered || dragging

    Box(
        Modifier
            .width(HANDLE_WIDTH)
            .fillMaxHeight()
            .hoverable(interaction)
            .pointerHoverIcon(ResizeHorizontalCursor)
            .semantics { contentDescription = "Régler la largeur du panneau" }
            .pointerInput(Unit) {
                // Le drag et le double-clic coexistent sur le même Box.
                awaitEachGesture {
                    // A new gesture is awaited each time; the double tap is detected in a separate
                    // pointerInput so both work on the same Box.
                    paneDragGesture(onStart = onStart, onEnd = onEnd, onDrag = onDrag)
                }
            }
            .pointerInput(Unit) {
                detectTapGestures(onDoubleTap = { onReset() })
            },
        contentAlignment = Alignment.Center,
    ) {
        // The line is 1 dp idle and 3 dp when active, centred in the handle.
        Box(
            Modifier
                .width(if (active) 3.dp else 1.dp)
                .fillMaxHeight()
                .background(if (active) TeddTokens.limeStrong else TeddTokens.line),
        )
    }
}

/** Cran replié par défaut : une bande avec le bouton redéplier et l'icône du panneau. */
@Composable
private fun CollapsedStrip(title: String, icon: String, expand: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIconButton(
            onClick = expand,
            modifier = Modifier.semantics { contentDescription = "Rouvrir ${title.ifBlank { "le panneau" }}" },
        ) { TeddIcon("arrowRight", size = 18.dp, tint = TeddTokens.inkMuted) }
        // The icon button also expands, so the whole strip acts as a reopen target.
        TeddIconButton(onClick = expand) { TeddIcon(icon, size = 18.dp, tint = TeddTokens.inkMuted) }
    }
}

/**
 * Rail d'icônes de destination, utilisable comme cran replié d'un panneau de listage.
 *
 * [expand] redéplie (bouton en tête) ; [items] une icône par destination ([PaneRailItem]),
 * identifiée par sa clé.
 */
@Composable
fun TeddPaneRail(
    expand: () -> Unit,
    items: List<PaneRailItem>,
    title: String = "",
) {
    Column(
        Modifier.fillMaxSize().padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIconButton(
            onClick = expand,
            modifier = Modifier.semantics { contentDescription = "Rouvrir ${title.ifBlank { "le panneau" }}" },
        ) { TeddIcon("arrowRight", size = 16.dp) }
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keys come from item.key and must be unique within the list, since a LazyColumn
            // rejects duplicate keys.
            items(items.size, key = { items[it].key }) { index ->
                val item = items[index]
                // The padding is outside the background, so the selected highlight is inset by 2
                // dp.
                Box(
                    Modifier
                        .padding(2.dp)
                        .then(
                            if (item.selected) Modifier.background(
                                TeddTokens.surfaceSunken,
                                RoundedCornerShape(TeddTokens.rSm),
                            ) else Modifier,
                        )
                        .semantics { contentDescription = item.label },
                ) {
                    TeddIconButton(item.onClick, selected = item.selected) {
                        // Couleur propre à l'élément si fournie ; sinon selon la sélection.
                        TeddIcon(
                            item.icon,
                            size = 16.dp,
                            tint = item.color
                                ?: if (item.selected) TeddTokens.ink else TeddTokens.inkMuted,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One drag on the handle: waits for a press, then for a horizontal move past the touch slop.
 * [onStart] runs once the slop is passed, [onDrag] gets each horizontal delta in px, and [onEnd]
 * runs on release or cancellation. A press that never moves far enough starts nothing.
 */
private suspend fun AwaitPointerEventScope.paneDragGesture(
    onStart: () -> Unit,
    onEnd: () -> Unit,
    onDrag: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
        change.consume()
        onStart()
        onDrag(over)
    } ?: return
    horizontalDrag(start.id) { change ->
        onDrag(change.positionChange().x)
        change.consume()
    }
    onEnd()
}
