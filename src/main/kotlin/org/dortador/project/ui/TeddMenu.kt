package org.dortador.project.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * A floating menu panel anchored under its trigger, holding a stack:
 *  - an optional **filter search** (auto-enabled for long lists),
 *  - **rows** — an optional leading [TeddMenuEntry.icon] *or* a composable [TeddMenuEntry.leading]
 *    (swatch, folder, connector glyph), a **label**, an optional secondary [TeddMenuEntry.hint], an
 *    optional right **keyboard hint** ([TeddMenuEntry.kbd]), and a trailing **check** on the current
 *    [TeddMenuEntry.selected] value.
 *
 * Richer rows can supply a [TeddMenuEntry.leading] composable instead of the monochrome
 * [TeddMenuEntry.icon].
 *
 * Keyboard: type to filter (auto-focused input when searchable), ↑/↓ to move, Enter to activate,
 * Esc to close. Touch and click work too.
 *
 * @param expanded whether the menu is open (pass the state the toggling button/chip owns).
 * @param onDismiss invoked on Esc, outside-click, or picking a non-[TeddMenuEntry.keepOpen] item.
 * @param entries the rows, in display order.
 * @param modifier modifier for the popup panel.
 * @param width panel width (default 280.dp).
 * @param searchable whether to show the filter search (default: on once the list has more than 8 entries).
 * @param placeholder search placeholder when the filter is shown.
 * @param alignEnd anchor the panel's trailing edge to the trigger's trailing edge (e.g. Actions).
 * @param maxHeight cap on the scrollable list height.
 */
@Composable
fun TeddMenu(
    expanded: Boolean = false,
    onDismiss: () -> Unit,
    entries: List<TeddMenuEntry>,
    modifier: Modifier = Modifier,
    width: Dp = 280.dp,
    searchable: Boolean = entries.size > 8,
    placeholder: String = "Chercher…",
    alignEnd: Boolean = false,
    maxHeight: Dp = 420.dp,
    open: Boolean = false,
) {
    // open stands for expanded.
    val expanded = expanded || open
    // Returning early drops the popup and its remembered state, so each reopening starts with an
    // empty filter and no highlighted row.
    if (!expanded) return

    val query = remember { mutableStateOf("") }
    val active = remember { mutableIntStateOf(-1) } // -1 = none
    val q = query.value.trim().lowercase()
    // Matching is case-insensitive on the trimmed query against the label or the hint, so a
    // whitespace-only query shows every entry.
    val visible = remember(entries, q) {
        if (q.isEmpty()) entries
        else entries.filter { it.label.lowercase().contains(q) || it.hint?.lowercase()?.contains(q) == true }
    }
    // When the filter shrinks the list, this pulls the highlight back onto the last row. With no
    // matches it becomes -1, meaning no row is highlighted.
    if (active.intValue >= visible.size) active.intValue = visible.size - 1


    val requester = remember { FocusRequester() }
    // Runs once per opening. The requester is attached in both branches below (the search field,
    // or a zero-size box), so there is always a target for this call.
    LaunchedEffect(Unit) { requester.requestFocus() }
    val listState = rememberLazyListState()

    // Place just under the trigger (by trailing edge when [alignEnd]), flipping above and clamping
    // to the window so the menu never opens off-screen.
    val gapPx = with(LocalDensity.current) { 4.dp.roundToPx() }
    val positionProvider = remember(alignEnd, gapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val x = if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
                // The upper bound is floored at gapPx because coerceIn throws when min > max. For
                // example, a 320px panel in a 300px window gives 300 - 320 - 4 = -24, so the range
                // becomes 4..4.
                val xClamped = x.coerceIn(gapPx, maxOf(windowSize.width - popupContentSize.width - gapPx, gapPx))
                val below = anchorBounds.bottom + gapPx
                // The menu flips above only when it overflows below and the anchor sits in the
                // lower half of the window. Otherwise it stays below and is pushed up to fit. For
                // example, with a 800px window, a 300px panel and an anchor spanning 570..600, the
                // menu does not fit below (604 + 300 > 800), so it opens at y = 570 - 4 - 300 =
                // 266.
                val yClamped = if (
                    below + popupContentSize.height > windowSize.height &&
                    anchorBounds.top >= windowSize.height / 2
                ) maxOf(anchorBounds.top - gapPx - popupContentSize.height, gapPx)
                else minOf(below, maxOf(windowSize.height - popupContentSize.height - gapPx, gapPx))
                return IntOffset(xClamped, yClamped)
            }
        }
    }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        // Focusable so the search field can take the keyboard; outside-click dismisses.
        properties = PopupProperties(focusable = true),
    ) {
        val shape = RoundedCornerShape(TeddTokens.rMd)
        // The handler is rebuilt when onDismiss or the filtered list changes, so Enter never acts
        // on a stale list. The active index is read from state at key time.
        val keys = remember(onDismiss, visible) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) false
                else when (event.key) {
                    Key.Escape -> {
                        onDismiss()
                        true
                    }
                    // From -1 (no highlight), Down lands on the first row. The index stops at the
                    // last row instead of wrapping around.
                    Key.DirectionDown -> {
                        if (visible.isNotEmpty()) {
                            active.intValue = (active.intValue + 1).coerceAtMost(visible.size - 1)
                        }
                        true
                    }
                    Key.DirectionUp -> {
                        if (visible.isNotEmpty()) {
                            // From -1, Up also lands on the first row.
                            active.intValue = (active.intValue - 1).coerceAtLeast(0)
                        }
                        true
                    }
                    Key.Enter -> {
                        // With nothing highlighted, Enter is consumed but does nothing.
                        visible.getOrNull(active.intValue)?.let { pick(onDismiss, it) }
                        true
                    }
                    else -> false
                }
            }
        }
        // A preview handler sees the keys before the focused search field does, so the arrows,
        // Enter and Esc never reach the text input.
        Column(
            modifier = modifier
                .width(width)
                .teddOverlayShadow(shape)
                .clip(shape)
                .background(TeddTokens.surfaceOverlay)
                .border(1.dp, TeddTokens.lineStrong, shape)
                .onPreviewKeyEvent(keys),
        ) {
            if (searchable) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(horizontal = TeddSpace.s3),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                ) {
                    TeddIcon("search", size = 16.dp, color = TeddTokens.inkMuted)
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (query.value.isEmpty()) {
                            Text(
                                text = placeholder,
                                style = TeddType.body,
                                color = TeddTokens.inkSubtle,
                                maxLines = 1,
                            )
                        }
                        // The placeholder above is drawn beneath the field and only while the
                        // field is empty.
                        BasicTextField(
                            value = query.value,
                            onValueChange = {
                                query.value = it
                                active.intValue = 0 // a fresh filter restarts on the best match
                            },
                            modifier = Modifier.fillMaxWidth().focusRequester(requester),
                            textStyle = TeddType.body.copy(color = TeddTokens.ink),
                            singleLine = true,
                            cursorBrush = SolidColor(TeddTokens.ink),
                        )
                    }
                    if (query.value.isNotEmpty()) {
                        // The match count appears only while a filter is typed.
                        Text(visible.size.toString(), style = TeddType.caption, color = TeddTokens.inkMuted)
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(TeddTokens.line))
            } else {
                // No search field (short menu): a tiny focus anchor catches the keyboard.
                Box(Modifier.size(0.dp).focusRequester(requester).focusable())
            }

            if (visible.isEmpty()) {
                Text(
                    "Rien ne correspond.",
                    style = TeddType.caption,
                    color = TeddTokens.inkMuted,
                    modifier = Modifier.padding(TeddSpace.s4),
                )
            } else {
                // Keep the keyboard-highlighted row visible without ever jumping when it already is.
                LaunchedEffect(active.intValue) {
                    val i = active.intValue
                    if (i < 0) return@LaunchedEffect
                    val inView = listState.layoutInfo.visibleItemsInfo
                    // Layout info is empty until the list has been laid out once, so there is
                    // nothing to compare against yet.
                    if (inView.isEmpty()) return@LaunchedEffect
                    val first = inView.first().index
                    val last = inView.last().index
                    when {
                        // A row that is already in view never triggers a scroll.
                        i in first..last -> Unit
                        // A row above the viewport is scrolled to the top.
                        i < first -> listState.animateScrollToItem(i)
                        else -> {
                            val lastItem = inView.first { it.index == last }
                            // Bring the next row into the layout, then align its bottom with the viewport end.
                            listState.animateScrollBy(
                                lastItem.size + lastItem.offset - listState.layoutInfo.viewportEndOffset.toFloat() + lastItem.size
                            )
                            val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
                            if (target == null) listState.animateScrollToItem(i)
                            else listState.animateScrollBy(
                                target.size + target.offset - listState.layoutInfo.viewportEndOffset.toFloat()
                            )
                        }
                    }
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .heightIn(max = maxHeight)
                        .padding(TeddSpace.s1),
                ) {
                    visible.forEachIndexed { index, entry ->
                        // A group heading before the first row of each section run.
                        val heading = entry.section != null &&
                            (index == 0 || visible[index - 1].section != entry.section)
                        // Keys are positions in the filtered list, not entry identities.
                        item(key = index) {
                            Column {
                                if (heading) {
                                    Text(
                                        entry.section!!.uppercase(),
                                        style = TeddType.overline,
                                        color = TeddTokens.inkMuted,
                                        modifier = Modifier.padding(
                                            start = TeddSpace.s3,
                                            top = if (index == 0) TeddSpace.s2 else TeddSpace.s3,
                                            bottom = TeddSpace.s1,
                                        ),
                                    )
                                }
                                MenuRow(
                                    entry = entry,
                                    highlighted = index == active.intValue,
                                    onClick = { pick(onDismiss, entry) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MenuRow(
    entry: TeddMenuEntry,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    val labelColor = when {
        // Precedence matters here: disabled overrides danger, which overrides selected.
        !entry.enabled -> TeddTokens.inkSubtle
        entry.danger -> TeddTokens.danger
        entry.selected -> TeddTokens.limeStrong
        else -> TeddTokens.ink
    }
    // Accent fill on the highlighted (hover / ↑↓) row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .teddClickable(
                enabled = entry.enabled,
                onClick = onClick,
                fill = if (highlighted) TeddTokens.limeSoft else Color.Transparent,
                pressedFill = TeddTokens.limeSoft,
            )
            .heightIn(min = 40.dp)
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        // A composable leading (swatch, folder, connector glyph…) overrides the monochrome icon.
        when {
            // leading wins whenever both leading and icon are set.
            entry.leading != null -> entry.leading.invoke()
            entry.icon != null -> {
                // An explicit iconColor wins over the danger and muted defaults.
                val iconColor = entry.iconColor
                    ?: if (entry.danger) TeddTokens.danger else TeddTokens.inkMuted
                TeddIcon(entry.icon, size = 16.dp, color = iconColor)
            }
        }
        Text(
            text = entry.label,
            style = TeddType.body.copy(
                fontSize = TeddType.body.fontSize * 14 / 15, // slightly smaller than body
                fontWeight = if (entry.selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
            color = labelColor,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (entry.hint != null) {
            Text(
                text = entry.hint,
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }
        // A keyboard-shortcut hint in the right slot.
        if (entry.kbd != null) {
            TeddKbd(entry.kbd)
        }
        if (entry.selected) {
            TeddIcon("check", size = 14.dp, color = TeddTokens.limeStrong)
        }
    }
}

/** Invoke [entry]'s action and dismiss the menu (unless it stays open for sub-steps). */
internal fun pick(onDismiss: () -> Unit, entry: TeddMenuEntry) {
    if (!entry.enabled) return
    // A disabled row does nothing, even when reached with Enter. Otherwise the menu is
    // dismissed before the action runs, unless the entry has keepOpen set.
    if (!entry.keepOpen) onDismiss()
    entry.onClick()
}
