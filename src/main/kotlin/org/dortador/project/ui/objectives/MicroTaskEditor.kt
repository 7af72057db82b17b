/*
 * Edits one task in a modal dialog, working on local Compose state until the user saves. Title,
 * estimated minutes, start and due dates, and recurrence are copied from the given Task into that
 * state. Saving rebuilds the whole row through repos.tasks.update, carrying every field this
 * dialog does not edit over from the Task snapshot it was given. It then calls setDates only when
 * the start day differs from the stored one. Cancelling or dismissing discards the local state
 * without writing anything.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.valriza.db.Task

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

import org.dortador.project.db.ParentKind
import org.dortador.project.db.TaskRecurrence
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddDurationChips
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * The caller decides whether the dialog is shown; onClose is invoked on dismiss, on Annuler and
 * after a save is launched.
 */
@Composable
fun MicroTaskEditor(
    task: Task,
    repos: TeddRepositories,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying each remember on task.id keeps in-progress edits across recompositions, but resets
    // every field to the stored values when a task with another id is passed in.
    var title by remember(task.id) { mutableStateOf(task.title) }
    // The estimate is held as Int? for the chips and widened back with toLong on save; null means
    // no estimate is chosen.
    var minutes by remember(task.id) { mutableStateOf(task.estimated_minutes?.toInt()) }
    // Missing dates become empty strings for the text fields; on save, blank strings are turned
    // back into null through ifBlank.
    var due by remember(task.id) { mutableStateOf(task.due_date ?: "") }
    var start by remember(task.id) { mutableStateOf(task.start_date ?: "") }
    var recurrence by remember(task.id) { mutableStateOf(TaskRecurrence.of(task.recurrence)) }
    // This is a plain string comparison, true only when both dates are filled. It orders dates
    // correctly only if both strings share one fixed-width, most-significant-first format. The
    // flag both shows the warning below and disables saving.
    val datesInverted = start.isNotBlank() && due.isNotBlank() && start > due

    // Turning off usePlatformDefaultWidth lets the fixed 440 dp width below apply instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val fieldStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp)
        Column(
            modifier = Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(TeddTokens.rXl))
                .background(TeddTokens.bg, RoundedCornerShape(TeddTokens.rXl))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Modifier la micro-tâche", style = TeddType.title2, color = TeddTokens.ink)

            Column {
                Text("INTITULÉ", style = TeddType.overline, color = TeddTokens.inkMuted,
                    modifier = Modifier.padding(bottom = 6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(
                        value = title,
                        onValueChange = { title = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = fieldStyle,
                        cursorBrush = SolidColor(TeddTokens.limeStrong),
                        decorationBox = { inner ->
                            if (title.isEmpty()) {
                                // The hint shows only for a truly empty title. A title of spaces
                                // hides it, yet still leaves Enregistrer disabled because
                                // isNotBlank is false for it.
                                Text("Un pas de 5 à 10 minutes…", fontSize = 14.sp, color = TeddTokens.inkSubtle)
                            }
                            inner()
                        },
                    )
                }
            }

            Column {
                Text("DURÉE", style = TeddType.overline, color = TeddTokens.inkMuted,
                    modifier = Modifier.padding(bottom = 6.dp))
                TeddDurationChips(value = minutes, onChange = { minutes = it })
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each date field gets the other field's value as its bound, with blank passed as
                // null for no bound. datesInverted is computed from the two strings regardless of
                // how these bounds behave.
                TeddDateField(
                    label = "Début",
                    value = start,
                    onValueChange = { start = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "Aucun début",
                    maxDate = due.ifBlank { null },
                )
                TeddDateField(
                    label = "Échéance",
                    value = due,
                    onValueChange = { due = it },
                    modifier = Modifier.weight(1f),
                    minDate = start.ifBlank { null },
                )
            }
            if (datesInverted) {
                Text(
                    "Le début est après l'échéance.",
                    fontSize = 11.5.sp,
                    color = TeddTokens.danger,
                )
            }

            Column {
                Text("RÉPÉTITION", style = TeddType.overline, color = TeddTokens.inkMuted,
                    modifier = Modifier.padding(bottom = 2.dp))
                Text(
                    "Une tâche qui se répète revient d'elle-même à la date suivante quand tu la coches.",
                    fontSize = 11.sp,
                    color = TeddTokens.inkMuted,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip is drawn per TaskRecurrence entry, and the selected one is filled.
                    // Exactly one chip is on, since recurrence always holds one entry.
                    TaskRecurrence.entries.forEach { r ->
                        val on = recurrence == r
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(TeddTokens.rFull))
                                .background(if (on) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                                    RoundedCornerShape(TeddTokens.rFull))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { recurrence = r },
                                )
                                .padding(horizontal = 11.dp, vertical = 6.dp),
                        ) {
                            Text(
                                r.label,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (on) TeddTokens.onAction else TeddTokens.ink,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Spacer(Modifier.weight(1f))
                TeddButton(text = "Annuler", onClick = onClose, kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Md)
                // enabled mirrors the guard inside onClick, and that guard checks the state again
                // at click time. The saved title is trimmed, so "  Lire  " is stored as "Lire".
                TeddButton(
                    text = "Enregistrer",
                    kind = TeddButtonKind.Primary,
                    size = TeddButtonSize.Md,
                    enabled = title.isNotBlank() && !datesInverted,
                    onClick = {
                        val trimmed = title.trim()
                        if (trimmed.isNotEmpty() && !datesInverted) {
                            // The writes are launched from the composable's coroutine scope but
                            // are not cancelled when the dialog leaves composition.
                            scope.launch(NonCancellable) {
                                val t = repos.tasks
                                // The task stores its parent kind as a raw value. A raw value
                                // matching no ParentKind entry falls back to Standalone instead of
                                // failing.
                                val kind = ParentKind.entries.find { it.raw == task.parent_kind }
                                    ?: ParentKind.Standalone
                                // Every field not edited here is taken from the task as it was
                                // passed in. dueDate is written in this call, but the start date
                                // is not part of it.
                                t.update(
                                    id = task.id,
                                    parentKind = kind,
                                    parentId = task.parent_id,
                                    statusId = task.status_id,
                                    title = trimmed,
                                    description = task.description,
                                    status = task.status,
                                    priority = task.priority,
                                    effort = task.effort,
                                    dueDate = due.ifBlank { null },
                                    estimatedMinutes = minutes?.toLong(),
                                    realMinutes = task.real_minutes,
                                    recurrence = if (recurrence == TaskRecurrence.None) null else recurrence.key,
                                    pomodoroPoolDate = task.pomodoro_pool_date,
                                    orderIndex = task.order_index,
                                    completedAt = task.completed_at,
                                )
                                // Dates are written separately, only when the start day changed.
                                val startDay = start.ifBlank { null }
                                // The check compares against the snapshot's start_date. Clearing a
                                // filled start gives null, which differs from the stored value, so
                                // setDates writes null. An unchanged start skips the call, and the
                                // due date is then saved only by update above.
                                if (startDay != task.start_date) {
                                    t.setDates(task.id, startDay, due.ifBlank { null })
                                }
                            }
                            // This runs right after the launch, so the dialog closes without
                            // waiting for the repository writes to finish.
                            onClose()
                        }
                    },
                )
            }
        }
    }
}
