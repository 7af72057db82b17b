/*
 * Builds the Compose pieces of the focus screen: tab pills, headers, duration chips, the extension
 * banner, day progress, quick add, the timer card, item rows, the inspector, the edit and
 * extension dialogs, and the history cards. Some pieces read FocusModel directly and call its
 * methods, so the model's state drives them on recomposition. Others take plain values and
 * callbacks, which leaves the wiring to the caller. FocusPill, HistorySessionCard and
 * FocusEmptyHistory are shared between the wide and compact layouts. Remembered local state covers
 * menu open flags, dialog fields and each history card's item flow.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Pomodoro_check
import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.pomodoro.POM_PRESET_DURATIONS
import org.dortador.project.ui.pomodoro.PomPriority
import org.dortador.project.ui.pomodoro.formatMmSs

// ── Small pieces shared by the compact and the wide layouts ────────────────────

/** Tab labels of the focus screen, in tab order. */
private val FOCUS_TAB_LABELS = mapOf(
    FocusTab.Today to "Aujourd'hui",
    FocusTab.Timeline to "Échelle",
    FocusTab.History to "Historique",
    FocusTab.Review to "Révisions",
)

/**
 * Pill toggle whose colours and weight switch on `on`. The background is applied before clickable
 * and the padding after it, so the whole padded pill is the touch target.
 */
@Composable
private fun FocusPill(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label, fontSize = 12.sp, color = if (on) TeddTokens.onLime else TeddTokens.ink,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.background(if (on) TeddTokens.lime else TeddTokens.surfaceSunken, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

@Composable
fun FocusTabs(tab: FocusTab, onSelect: (FocusTab) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Iterates FocusTab.entries, so pill order follows the enum declaration, not the map. An
        // entry missing from FOCUS_TAB_LABELS falls back to its enum name.
        FocusTab.entries.forEach { t -> FocusPill(FOCUS_TAB_LABELS[t] ?: t.name, t == tab) { onSelect(t) } }
    }
}

@Composable
fun FocusCompactHeader(timerMinutes: Int, onSettings: () -> Unit) {
    // Weighted column takes the free width, which pushes the settings box to the end of the row.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 14.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Focus", color = TeddTokens.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text("Liste du jour · $timerMinutes min", color = TeddTokens.inkMuted, fontSize = 12.sp)
        }
        // The 36dp box gives the 16dp settings icon a larger tap area.
        Box(Modifier.size(36.dp).clickable(onClick = onSettings), contentAlignment = Alignment.Center) {
            FocusExpandedPartsIcons.settingsIcon()
        }
    }
}

/** Timer length chips (5 to 90 minutes); the current one is highlighted. */
@Composable
fun FocusDurationChips(minutes: Int, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Durée", color = TeddTokens.inkMuted, fontSize = 12.sp)
        // A chip is highlighted only when its preset equals `minutes` exactly. A value outside the
        // preset list leaves every chip off.
        POM_PRESET_DURATIONS.forEach { m -> FocusPill("$m min", m == minutes) { onPick(m) } }
    }
}

/** Shown while the session runs over several days; the cross ends the extension. */
@Composable
fun FocusExtensionBanner(dateStart: String, dateEnd: String, onClear: () -> Unit, compact: Boolean) {
    // The first padding acts as an outer margin and the second as inner spacing around the
    // content, because the background is drawn between them.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 6.dp)
            .background(TeddTokens.warningSoft, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FocusComponentsIcons.calendarIcon()
        Spacer(Modifier.width(8.dp))
        // Weighted text fills the middle, keeping « Retirer » against the end edge.
        Text("Session prolongée du $dateStart au $dateEnd", color = TeddTokens.ink, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text("Retirer", color = TeddTokens.inkMuted, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onClear).padding(4.dp))
    }
}

/** Progress of the day's list, with « Terminer la journée » and, when offered, « Prolonger ». */
@Composable
fun FocusProgressBlock(model: FocusModel, compact: Boolean, onExtend: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // progressPct is an integer percent, so 2 done out of 3 reads "2/3 faites · 66%".
            Text(
                "${model.doneCount}/${model.totalCount} faites · ${model.progressPct}%",
                color = TeddTokens.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f),
            )
            // Hidden when plannedMinutes is 0, which happens when no item resolves to a positive
            // estimate.
            if (model.plannedMinutes > 0) {
                Text("${model.doneMinutes}/${model.plannedMinutes} min", color = TeddTokens.inkMuted, fontSize = 12.sp)
            }
        }
        // Built from the integer percent, so the bar moves in 1% steps: 66 gives 0.66.
        LinearProgressIndicator(
            progress = { model.progressPct / 100f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = TeddTokens.limeStrong,
            trackColor = TeddTokens.surfaceSunken,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // canTerminate needs at least one done item and a current session whose status is
            // "active".
            if (model.canTerminate) {
                TeddButton("Terminer la journée", { model.terminateToday() }, size = TeddButtonSize.Sm)
            }
            // A null onExtend hides the button. The label switches once the current session has a
            // date_end.
            if (onExtend != null) {
                TeddButton(if (model.hasExtension) "Modifier la prolongation" else "Prolonger", onExtend, size = TeddButtonSize.Sm, kind = TeddButtonKind.Ghost)
            }
        }
    }
}

/** Quick add: a title and an optional duration in minutes; « Ajouter » adds it. */
@Composable
fun FocusQuickAdd(model: FocusModel, compact: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = if (compact) 16.dp else 24.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Writes the draft straight into the model on each keystroke. submitQuick clears it after
        // submitting.
        TeddField("Ajouter une tâche", model.quickDraft, { model.quickDraft = it }, Modifier.weight(1f))
        // Keeps digits only and at most three of them: "1a25" becomes "125" and "2500" becomes
        // "250". submitQuick later drops "0" as a non-positive duration.
        TeddField(
            "Min", model.quickMinutesDraft, { v -> model.quickMinutesDraft = v.filter { it.isDigit() }.take(3) },
            Modifier.width(72.dp), keyboardType = KeyboardType.Number,
        )
        // Disabled for a blank title. submitQuick trims and checks again, so spaces alone never
        // add an item.
        TeddButton("Ajouter", { model.submitQuick() }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, enabled = model.quickDraft.isNotBlank())
    }
}

/**
 * Placeholder for an empty day list. The caller's modifier is applied before the fill and padding.
 */
@Composable
fun FocusEmptyToday(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(
            "Rien de prévu aujourd'hui. Ajoute une tâche, ou envoie-en une depuis Projets ou Objectifs.",
            color = TeddTokens.inkMuted, fontSize = 13.sp,
        )
    }
}

/** Transient message at the bottom of the screen. */
@Composable
fun FocusSnackbar(message: String?, bottomPadding: Dp) {
    // Nothing is composed while there is no message, so the overlay box is absent too.
    if (message == null) return
    // Fills the parent and aligns the pill to the bottom centre. bottomPadding lifts it above
    // whatever sits at the bottom.
    Box(Modifier.fillMaxSize().padding(bottom = bottomPadding), contentAlignment = Alignment.BottomCenter) {
        Text(
            message, color = TeddTokens.bg, fontSize = 13.sp,
            modifier = Modifier.background(TeddTokens.ink, RoundedCornerShape(99.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

// ── Timer ────────────────────────────────────────────────────────────────────

/** Countdown of the run with its start / pause / resume / stop controls. */
@Composable
fun FocusTimerCard(model: FocusModel, large: Boolean) {
    // selectedItem is null when the id is unset or no longer in items.
    val selected = model.selectedItem
    Column(Modifier.fillMaxWidth().padding(if (large) 0.dp else 16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Warning appears whenever the controller reports a run on another device.
        model.remoteTimerDevice?.let {
            Text("Une course tourne sur « $it ».", color = TeddTokens.warning, fontSize = 12.sp)
        }
        // Shows the resolved title of the selected item, or « Course libre » when none is
        // selected.
        Text(
            selected?.let { model.resolveMeta(it).title } ?: "Course libre",
            color = TeddTokens.inkMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // While idle, the card shows the configured length, e.g. 25 min gives 1500 s. While
        // running or paused, it shows the controller's remaining seconds.
        val shown = if (model.timerActive) model.timerRemainingSec else model.timerMinutes * 60
        Text(formatMmSs(shown), color = TeddTokens.ink, fontSize = if (large) 56.sp else 40.sp, fontWeight = FontWeight.Medium)
        // timerProgress stays 0 while idle, so the bar is empty until a run starts.
        LinearProgressIndicator(
            progress = { model.timerProgress },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = TeddTokens.limeStrong,
            trackColor = TeddTokens.surfaceSunken,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!model.timerActive) {
                // Passes selectedItemId even if that item has left the list. startTimer then finds
                // no item and falls back to the last used skill and a generic title.
                TeddButton("Démarrer ${model.timerMinutes} min", { model.startTimer(model.selectedItemId) }, kind = TeddButtonKind.Primary)
            } else {
                // The label follows timerPaused. togglePause reads the flag again inside its
                // coroutine.
                TeddButton(if (model.timerPaused) "Reprendre" else "Pause", { model.togglePause() })
                TeddButton("Arrêter", { model.stopTimer() }, kind = TeddButtonKind.Ghost)
            }
        }
        // « Pause active » is offered only while no run is active. It only raises bdnfOpen, and
        // recordBdnf lowers it.
        if (!model.timerActive) {
            TextButton(onClick = { model.bdnfOpen = true }) { Text("Pause active", fontSize = 12.sp) }
        }
    }
}

// ── Items ────────────────────────────────────────────────────────────────────

@Composable
private fun PriorityMenu(current: Long, onSetPriority: (PomPriority) -> Unit) {
    // Open flag per menu instance, kept across recompositions but not saved beyond them.
    var open by remember { mutableStateOf(false) }
    val p = PomPriority.fromValue(current)
    // The outer Box anchors the DropdownMenu to the icon box rather than to the whole row.
    Box {
        Box(Modifier.size(28.dp).clickable { open = true }, contentAlignment = Alignment.Center) {
            TeddIcon(p.icon, Modifier, 13.dp, p.color)
        }
        // Lists every PomPriority entry. Picking one closes the menu before calling onSetPriority.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            PomPriority.entries.forEach { e ->
                DropdownMenuItem(
                    text = { Text(e.label, fontSize = 13.sp) },
                    leadingIcon = { TeddIcon(e.icon, Modifier, 13.dp, e.color) },
                    onClick = { open = false; onSetPriority(e) },
                )
            }
        }
    }
}

/** One item of the wide list: tick, title and source, priority, start, and a menu of actions. */
@Composable
fun PomodoroItemRow(
    item: Pomodoro_item,
    meta: ItemMeta,
    active: Boolean,
    onClick: () -> Unit,
    onToggle: () -> Unit,
    onStartOne: () -> Unit,
    onSetPriority: (PomPriority) -> Unit,
    onDelete: () -> Unit,
    completed: Int,
    total: Int,
    onEdit: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    subtasksOpen: Boolean,
    onToggleSubtasks: () -> Unit,
    onOpenSubtaskEditor: () -> Unit,
    placeTargets: List<Pair<String, String?>>,
    onPlaceUnder: (String) -> Unit,
) {
    // Any non-zero completed value counts as done.
    val done = item.completed != 0L
    var menu by remember { mutableStateOf(false) }
    // The active row gets the lime-soft background. A tap anywhere outside the inner controls
    // calls onClick.
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) TeddTokens.limeSoft else TeddTokens.surface, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored. onToggle decides the new state, so the box shows
        // `done` until the data changes.
        Checkbox(checked = done, onCheckedChange = { onToggle() })
        SubtaskChevron(total > 0, subtasksOpen, onToggleSubtasks)
        Column(Modifier.weight(1f)) {
            Text(
                meta.title, fontSize = 14.sp,
                color = if (done) TeddTokens.inkMuted else TeddTokens.ink,
                textDecoration = if (done) TextDecoration.LineThrough else null,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Empty strings and nulls drop out before joining. For example, a source label, an
            // empty context, 30 minutes and 1 of 3 subtasks give "label · 30 min · 1/3".
            val bits = listOfNotNull(
                meta.sourceLabel.takeIf { it.isNotEmpty() },
                meta.context.takeIf { it.isNotEmpty() },
                meta.minutes?.let { "$it min" },
                if (total > 0) "$completed/$total" else null,
            )
            // The meta line is omitted when no part remains, and it uses the item's meta colour.
            if (bits.isNotEmpty()) Text(bits.joinToString(" · "), color = meta.color, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        PriorityMenu(item.priority, onSetPriority)
        // The start arrow appears only for items not yet done.
        if (!done) {
            Box(Modifier.size(28.dp).clickable(onClick = onStartOne), contentAlignment = Alignment.Center) {
                FocusV2HelpersIcons.arrowIcon()
            }
        }
        Box {
            Box(Modifier.size(28.dp).clickable { menu = true }, contentAlignment = Alignment.Center) {
                TeddIcon("more", Modifier, 14.dp, TeddTokens.inkMuted)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Edit is offered only for items whose source_type is "quick", matching
                // openQuickEdit's check.
                if (item.source_type == "quick") DropdownMenuItem(text = { Text("Modifier") }, leadingIcon = { FocusV2HelpersIcons.editIcon() }, onClick = { menu = false; onEdit() })
                DropdownMenuItem(text = { Text("Ajouter une sous-tâche") }, leadingIcon = { FocusV2HelpersIcons.plusIcon() }, onClick = { menu = false; onOpenSubtaskEditor() })
                // Move entries appear only when the caller passes a lambda, so the caller controls
                // boundaries such as the group edges.
                onMoveUp?.let { up -> DropdownMenuItem(text = { Text("Monter") }, onClick = { menu = false; up() }) }
                onMoveDown?.let { down -> DropdownMenuItem(text = { Text("Descendre") }, onClick = { menu = false; down() }) }
                // One entry per target. A null title reads « Sans titre ». An empty list adds no
                // entries.
                placeTargets.forEach { (id, title) ->
                    DropdownMenuItem(text = { Text("Placer sous « ${title ?: "Sans titre"} »") }, leadingIcon = { FocusV2HelpersIcons.arrowRightIcon() }, onClick = { menu = false; onPlaceUnder(id) })
                }
                // Each menu action closes the menu before running its callback.
                DropdownMenuItem(text = { Text("Retirer", color = TeddTokens.danger) }, leadingIcon = { FocusV2HelpersIcons.trashIcon() }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/** One item of the phone list: tick, title, subtasks count, inspect; arrows reorder. */
@Composable
fun FocusCompactItemRow(
    item: Pomodoro_item,
    meta: ItemMeta,
    done: Int,
    total: Int,
    onToggle: () -> Unit,
    onInspect: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    onSubtasks: () -> Unit,
    subtasks: @Composable () -> Unit,
) {
    // The parameter `done` is the subtask count here, so the item's own flag is named `completed`.
    val completed = item.completed != 0L
    Column(Modifier.fillMaxWidth().background(TeddTokens.surface, RoundedCornerShape(12.dp)).padding(horizontal = 6.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = completed, onCheckedChange = { onToggle() })
            // Only the title column opens the inspector, so taps on the checkbox, the count and
            // the arrows do their own actions.
            Column(Modifier.weight(1f).clickable(onClick = onInspect)) {
                Text(
                    meta.title, fontSize = 14.sp, color = if (completed) TeddTokens.inkMuted else TeddTokens.ink,
                    textDecoration = if (completed) TextDecoration.LineThrough else null, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // Unlike the wide row, this line leaves out the context and the subtask count. The
                // count gets its own tappable text below.
                val bits = listOfNotNull(meta.sourceLabel.takeIf { it.isNotEmpty() }, meta.minutes?.let { "$it min" })
                if (bits.isNotEmpty()) Text(bits.joinToString(" · "), color = meta.color, fontSize = 11.sp)
            }
            // The subtask count opens the subtasks and appears only when the item has any.
            if (total > 0) {
                Text("$done/$total", color = TeddTokens.inkMuted, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onSubtasks).padding(6.dp))
            }
            onMoveUp?.let { Text("↑", color = TeddTokens.inkMuted, modifier = Modifier.clickable(onClick = it).padding(6.dp)) }
            onMoveDown?.let { Text("↓", color = TeddTokens.inkMuted, modifier = Modifier.clickable(onClick = it).padding(6.dp)) }
        }
        // Slot composed under the row on every pass. The caller decides what, if anything, it
        // draws.
        subtasks()
    }
}

/** Inspector of the selected item: title, source, subtasks, and edit for quick items. */
@Composable
fun ItemInspector(
    item: Pomodoro_item,
    thread: ItemMeta,
    checks: List<Pomodoro_check>,
    onToggleCheck: (String, Boolean) -> Unit,
    onAddCheck: (String) -> Unit,
    onRemoveCheck: (String) -> Unit,
    onEdit: () -> Unit,
    onDetach: ((String) -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot uses the same meta colour as the rows' meta line.
            Box(Modifier.size(8.dp).background(thread.color, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(thread.title, color = TeddTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The edit icon appears only for quick items, as in the row menu.
            if (item.source_type == "quick") {
                Box(Modifier.size(28.dp).clickable(onClick = onEdit), contentAlignment = Alignment.Center) {
                    FocusV2HelpersIcons.editIcon()
                }
            }
        }
        // Context and estimate lines are skipped when empty or null.
        if (thread.context.isNotEmpty()) Text(thread.context, color = TeddTokens.inkMuted, fontSize = 12.sp)
        thread.minutes?.let { Text("Estimation : $it min", color = TeddTokens.inkMuted, fontSize = 12.sp) }
        Text("Sous-tâches", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The checks and callbacks pass straight through. onDetach stays null unless the caller
        // supplies it.
        FocusSubtasks(true, checks, false, onToggleCheck, onAddCheck, onRemoveCheck, Modifier, onDetach)
    }
}



// ── Dialogs ──────────────────────────────────────────────────────────────────

/** Title and duration of a quick item. */
@Composable
fun QuickEditDialog(quick: Pomodoro_item, onDismiss: () -> Unit, onSave: (String, Long?) -> Unit) {
    // Keyed on the item id, so opening the dialog for another item resets both fields. A null
    // title or estimate starts as an empty string.
    var title by remember(quick.id) { mutableStateOf(quick.custom_title ?: "") }
    var minutes by remember(quick.id) { mutableStateOf(quick.estimated_minutes?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Modifier la tâche", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TeddField("Titre", title, { title = it })
                // Same filter as quick add: digits only and three characters at most.
                TeddField("Durée (min)", minutes, { v -> minutes = v.filter { it.isDigit() }.take(3) }, keyboardType = KeyboardType.Number)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(title, minutes.toLongOrNull()) }, enabled = title.isNotBlank()) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

/** Session extension: the last day (ISO) the session stays open; « Revenir » drops it. */
@Composable
fun ExtendDialog(initialEnd: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit, onRestore: (() -> Unit)?) {
    // Keyed on initialEnd, so a new starting date resets the field to it.
    var end by remember(initialEnd) { mutableStateOf(initialEnd) }
    // Recomputed on each recomposition. It only checks the shape of four digits, dash, two digits,
    // dash, two digits, and the whole text must match.
    val valid = Regex("""\d{4}-\d{2}-\d{2}""").matches(end)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Prolonger la session", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("La liste du jour reste ouverte jusqu'à cette date incluse.", color = TeddTokens.inkMuted, fontSize = 12.sp)
                TeddField("Dernier jour (AAAA-MM-JJ)", end, { end = it })
                // The button that restores a single day appears only when the caller passes
                // onRestore.
                if (onRestore != null) TextButton(onClick = onRestore) { Text("Revenir à une seule journée") }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(end) }, enabled = valid) { Text("Prolonger") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

// ── History ──────────────────────────────────────────────────────────────────

/** A past day: its items (done ticked) and « Reprendre » to copy the undone ones into today. */
@Composable
fun HistorySessionCard(
    repos: TeddRepositories,
    session: Pomodoro_session,
    resolveMeta: (Pomodoro_item) -> ItemMeta,
    onClone: () -> Unit,
) {
    // Remembered per session id, so the flow is not rebuilt on every recomposition. collectAsState
    // starts empty, so the first frame reads "0/0".
    val items by remember(session.id) { repos.pomodoroItems.observeBySession(session.id) }.collectAsState(emptyList())
    val done = items.count { it.completed != 0L }
    Column(
        Modifier.fillMaxWidth().background(TeddTokens.surface, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows "start → end" for an extended session and only the start date otherwise.
                Text(
                    if (session.date_end != null) "${session.date_start} → ${session.date_end}" else session.date_start,
                    color = TeddTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Text("$done/${items.size} faites · ${session.timer_minutes} min", color = TeddTokens.inkMuted, fontSize = 12.sp)
            }
            // Always shown. Which items get copied is decided by the caller's onClone.
            TeddButton("Reprendre", onClone, size = TeddButtonSize.Sm)
        }
        // Every item is drawn in a plain Column rather than lazily: a tick for done items and a
        // dot for the rest.
        items.forEach { item ->
            val ok = item.completed != 0L
            Text(
                (if (ok) "✓ " else "· ") + resolveMeta(item).title, fontSize = 12.sp,
                color = if (ok) TeddTokens.inkMuted else TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Compact alias that only reorders arguments into HistorySessionCard's order.
 */
@Composable
fun FocusCompactHistoryCard(
    session: Pomodoro_session,
    repos: TeddRepositories,
    resolveMeta: (Pomodoro_item) -> ItemMeta,
    onClone: () -> Unit,
) = HistorySessionCard(repos, session, resolveMeta, onClone)

/** Past sessions, newest first (History tab of the wide layout). */
@Composable
fun HistoryView(
    repos: TeddRepositories,
    history: List<Pomodoro_session>,
    resolveMeta: (Pomodoro_item) -> ItemMeta,
    onClone: (String) -> Unit,
) {
    // An empty history shows the placeholder and returns before any list is built.
    if (history.isEmpty()) {
        FocusEmptyHistory()
        return
    }
    // The content builder gets the sessions, repositories and resolver. The click lambda passes
    // the session's id to onClone.
    val content = HistoryItemContent(history, repos, resolveMeta) { onClone(it.id) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keys come from session ids, so each card keeps its remembered state when the list
        // shifts.
        items(history.size, key = HistoryItemKey({ it.id }, history)) { index -> content.invoke(this, index) }
    }
}

/** Past sessions of the phone layout. */
@Composable
fun FocusCompactHistory(
    history: List<Pomodoro_session>,
    repos: TeddRepositories,
    resolveMeta: (Pomodoro_item) -> ItemMeta,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (history.isEmpty()) {
        // Wrapping the placeholder in a Box keeps the caller's modifier in effect even when there
        // is nothing to list.
        Box(modifier) { FocusEmptyHistory() }
        return
    }
    // Same pattern as HistoryView, with the compact item builder, tighter padding and spacing, and
    // clicks passed to onClick by id.
    val content = FocusCompactHistoryItem(history, repos, resolveMeta) { onClick(it.id) }
    LazyColumn(modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(history.size, key = HistoryItemKey({ it.id }, history)) { index -> content.invoke(this, index) }
    }
}

/**
 * Placeholder shared by both history lists.
 */
@Composable
private fun FocusEmptyHistory() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("Aucune journée passée pour l'instant.", color = TeddTokens.inkMuted, fontSize = 13.sp)
    }
}
