/*
 * Shows a dimmed full-screen scrim with a panel that springs out from `target.from` to its resting
 * spot, edits a `WallDraft`, and on close plays the spring in reverse before running any save or
 * delete and only then calling `onClosed`. The draft, the delete confirmation, the `closing` guard
 * and the shared `progress` animatable are all keyed on `target`, so opening a new target starts
 * from scratch. `progress` drives both the scrim opacity and the panel transform. `KindSwitch` and
 * `TaskButton` are small helpers that read the draft or write back into it.
 */
package org.dortador.project.ui.wall

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddOverlayShadow

/**
 * The create / edit sheet for a wall card — one component for both contexts.
 *
 * Compact: anchored to the bottom edge. Expanded: centred modal. In both
 * cases the panel grows out of `target.from` and shrinks back into it when
 * closing.
 */
@Composable
fun WallCardSheet(
    target: WallSheetTarget,
    compact: Boolean,
    actions: WallActions,
    onClosed: () -> Unit,
) {
    // Click handlers run outside composition, so the closing animation needs this remembered scope
    // to launch in.
    val scope = rememberCoroutineScope()
    // Fresh draft per target identity, never stale from a previous open.
    val initial = remember(target) {
        // Kept apart from `draft` so `saveAndClose` can compare against it: an existing card is
        // converted with `WallDraft.of`, and a new one starts empty with the target's default
        // kind.
        target.card?.let(WallDraft::of) ?: WallDraft(target.defaultKind)
    }
    var draft by remember(target) { mutableStateOf(initial) }
    var confirmDelete by remember(target) { mutableStateOf(false) }
    // 0 means collapsed onto `target.from`; 1 means fully at rest.
    val progress = remember(target) { Animatable(0f) }
    LaunchedEffect(target) {
        // A damping ratio below 1 lets the spring overshoot past 1 briefly, which is why the scrim
        // alpha clamps `progress`.
        progress.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 400f))
    }

    // Scrim, close icon, save and delete all end here; the guard stops a second tap from launching
    // another reverse animation or saving twice.
    var closing by remember(target) { mutableStateOf(false) }
    /** Plays the reversed spring, THEN runs [then] (save/delete), THEN done. */
    val close: (() -> Unit) -> Unit = { then ->
        if (!closing) {
            closing = true
            scope.launch {
                // Animatable cancels the running opening animation, so closing mid-open reverses
                // from the current value.
                progress.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f))
                then()
                // Runs after `then()` in the same coroutine, so if `then()` throws the sheet never
                // reports closed.
                onClosed()
            }
        }
    }
    // Saves only when there is something to keep and it actually changed.
    val saveAndClose = {
        close {
            // A blank body is never saved, even when an existing card was cleared; that card is
            // then left untouched. Closing an unedited card makes no call because `draft` still
            // equals `initial` under `WallDraft`'s equality.
            if (draft.body.isNotBlank() && draft != initial) {
                val card = target.card
                if (card == null) actions.create(draft) else actions.update(card.id, draft)
            }
        }
    }

    // Both sizes are in pixels and stay zero until first measured, so the first frame computes its
    // resting point from zeros.
    var area by remember { mutableStateOf(IntSize.Zero) }
    var panel by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { area = it }
            .background(Color.Black.copy(alpha = 0.42f * progress.value.coerceIn(0f, 1f)))
            // Tap outside = close + save.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Tapping outside goes through the save path, not a discard.
                saveAndClose()
            }
            .statusBarsPadding()
            .imePadding(),
        contentAlignment = if (compact) Alignment.BottomCenter else Alignment.Center,
    ) {
        val shape = when {
            compact -> RoundedCornerShape(topStart = TeddTokens.rLg, topEnd = TeddTokens.rLg)
            else -> RoundedCornerShape(TeddTokens.rLg)
        }
        // The empty `onClick` on the panel consumes taps so they never reach the scrim's save
        // handler. Because `graphicsLayer` comes before the background and border, the move, scale
        // and fade apply to the whole drawn panel.
        Column(
            modifier = Modifier
                .then(
                    if (compact) {
                        Modifier.fillMaxWidth()
                    } else {
                        // In the expanded layout the width is capped at 560 dp, with outer padding
                        // keeping it off the edges.
                        Modifier.widthIn(max = 560.dp).padding(TeddSpace.S6)
                    },
                )
                .onSizeChanged { panel = it }
                .graphicsLayer {
                    val p = progress.value
                    val restX = area.width / 2f
                    // This is the panel centre at rest: bottom-anchored when compact, so with an
                    // 800 px area and a 400 px panel restY is 600; centred otherwise.
                    val restY = if (compact) area.height - panel.height / 2f else area.height / 2f
                    // The offset from rest to the origin shrinks with (1 − p). With from.x = 100,
                    // restX = 200 and p = 0.5, translationX is −50, and at p = 1 it is 0.
                    translationX = (target.from.x - restX) * (1f - p)
                    translationY = (target.from.y - restY) * (1f - p)
                    // Scale runs from 0.3 at p = 0 to 1 at p = 1, for example 0.65 at p = 0.5,
                    // around the layer's centre pivot.
                    val s = 0.3f + 0.7f * p
                    scaleX = s
                    scaleY = s
                    // Fades in on the first frames — never sits invisible.
                    alpha = (p * 2.2f).coerceIn(0f, 1f)
                }
                .teddOverlayShadow(shape)
                .background(TeddTokens.surfaceOverlay, shape)
                .border(1.dp, TeddTokens.line, shape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .then(if (compact) Modifier.navigationBarsPadding() else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(TeddSpace.S5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
        ) {
            // ── Kind + pin ──
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                // Switching away from quote hides the author and source fields, but the draft
                // keeps their values.
                KindSwitch(draft.kind) { draft = draft.copy(kind = it) }
                Box(Modifier.weight(1f))
                TeddIconButton(onClick = { draft = draft.copy(pinned = !draft.pinned) }, active = draft.pinned) {
                    TeddIcon("pin", size = 16.dp, tint = if (draft.pinned) TeddTokens.limeStrong else TeddTokens.inkMuted)
                }
                // The close icon saves like the scrim does; there is no discard path.
                TeddIconButton(onClick = { saveAndClose() }, content = closeSheetIcon)
            }

            // ── Body ──
            val isQuote = draft.kind == "quote"
            // Autofocus only applies to new cards. `LaunchedEffect(Unit)` fires once while this
            // branch stays composed.
            val focus = remember { FocusRequester() }
            if (target.card == null) {
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
            val bodyStyle = if (isQuote) TeddType.quote.copy(fontSize = 22.sp, lineHeight = 30.sp) else TeddType.bodyLg
            BasicTextField(
                value = draft.body,
                onValueChange = { draft = draft.copy(body = it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                    .border(1.dp, TeddTokens.lineStrong, RoundedCornerShape(TeddTokens.rMd))
                    .padding(TeddSpace.S4)
                    .focusRequester(focus),
                textStyle = bodyStyle.copy(color = TeddTokens.ink),
                cursorBrush = SolidColor(TeddTokens.ink),
                decorationBox = { inner ->
                    if (draft.body.isEmpty()) {
                        // The placeholder checks `isEmpty`, not `isBlank`, so a body of spaces
                        // hides it even though that body cannot be saved.
                        Text(if (isQuote) "La citation" else "Ton idée", color = TeddTokens.inkSubtle, style = bodyStyle)
                    }
                    inner()
                },
            )

            if (isQuote) {
                TeddField("Auteur", draft.author, { v -> draft = draft.copy(author = v) }, placeholder = "Qui l'a dit")
                TeddField("Source", draft.source, { v -> draft = draft.copy(source = v) }, placeholder = "Livre, discours, film…")
            }
            // Tags are edited as a single free-text string.
            TeddField("Étiquettes", draft.tags, { v -> draft = draft.copy(tags = v) }, placeholder = "travail foi app")

            // ── To a task (only sensible once the card exists) ──
            if (target.card != null) {
                TaskButton(draft, actions, Modifier.fillMaxWidth())
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                // Deleting is two-step and offered only for cards that already exist;
                // `confirmDelete` resets whenever the target changes.
                target.card?.let { existing ->
                    TeddButton(
                        label = if (confirmDelete) "Confirmer" else "Supprimer",
                        onClick = {
                            if (confirmDelete) {
                                // Deletion runs after the reverse animation, and any unsaved edits
                                // in the draft are dropped.
                                close { actions.delete(existing.id) }
                            } else {
                                confirmDelete = true
                            }
                        },
                        kind = if (confirmDelete) TeddButtonKind.Danger else TeddButtonKind.Ghost,
                        icon = "trash",
                    )
                }
                Box(Modifier.weight(1f))
                // Disabled for a blank body, though the scrim and the close icon still close the
                // sheet without saving.
                TeddButton(
                    label = if (target.card == null) "Poser sur le mur" else "Enregistrer",
                    onClick = { saveAndClose() },
                    kind = TeddButtonKind.Primary,
                    enabled = draft.body.isNotBlank(),
                )
            }
        }
    }
}

/**
 * Builds the task title from the trimmed body's first line, cut to 120 characters, so "  Call
 * back\nnotes" gives "Call back". It neither saves the draft nor closes the sheet.
 */
@Composable
private fun TaskButton(draft: WallDraft, actions: WallActions, modifier: Modifier = Modifier) {
    TeddButton(
        label = "En faire une tâche du jour",
        onClick = { actions.toTask(draft.body.trim().lineSequence().first().take(120)) },
        modifier = modifier,
        icon = "task",
        enabled = draft.body.isNotBlank(),
    )
}

@Composable
private fun KindSwitch(kind: String, onKind: (String) -> Unit) {
    // A two-option segmented control: the segment whose value equals `kind` gets the filled
    // background, ink colour and heavier weight.
    Row(
        modifier = Modifier
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // If `kind` matches neither value, no segment is highlighted.
        listOf("quote" to "Citation", "idea" to "Idée").forEach { (value, label) ->
            val on = kind == value
            Text(
                text = label,
                modifier = Modifier
                    .teddClickable(
                        onClick = { onKind(value) },
                        shape = RoundedCornerShape(7.dp),
                        fill = if (on) TeddTokens.surface else Color.Transparent,
                        hover = TeddTokens.surface,
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) TeddTokens.ink else TeddTokens.inkMuted,
                style = TeddType.label.copy(fontWeight = FontWeight(if (on) 560 else 440)),
            )
        }
    }
}
