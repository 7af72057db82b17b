/*
 * Shows a dialog listing the stored revisions of one note and lets the user load one of them back
 * into the open draft. NoteHistoryDialog loads the revisions off the main thread, keyed by note
 * id, and selects the first row returned. It then shows a scrolling list beside a read-only
 * preview. The shared picked state drives the row highlight, the preview and the restore button
 * together. Restoring first saves the current draft as a new revision through keep, then
 * overwrites the draft's title and body and closes. dayAndTime formats each revision's timestamp
 * for its list row.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Note
import com.valriza.db.Note_revision
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddSidePane
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddOverlayShadow

/**
 * Roll the open note back to a previous version.
 * Revisions are whole-body snapshots, at most twenty per note, kept on this
 * device; they can only be previewed or restored.
 *
 * Restoring snapshots the *current* content first (same table), so the
 * rollback is itself undoable: one step back is still in the list.
 */

private val VERSIONS_PANE = PaneSpec("notes.versions", default = 210.dp, min = 160.dp, max = 360.dp)

/**
 * Splits epoch milliseconds into a whole-day index (ms / 86,400,000) for TeddDates and a minute of
 * the day, with no time-zone offset applied. For example, ms = 90,000,000 gives day 1 and minute
 * 1500 % 1440 = 60, so the time reads "01:00". If formatShort returns null, the day part is left
 * empty.
 */
fun dayAndTime(ms: Long): String {
    fun pad(n: Long) = n.toString().padStart(2, '0')
    val day = TeddDates.formatShort(TeddDates.isoFromDays((ms / 86_400_000L).toInt())) ?: ""
    // Adding 1440 before the second modulo keeps negative inputs in 0..1439. For example, ms =
    // -60,000 gives -1 % 1440 = -1, then (-1 + 1440) % 1440 = 1439, which reads 23:59.
    val minutes = ((ms / 60_000L) % 1440 + 1440) % 1440
    return "$day à ${pad(minutes / 60)}:${pad(minutes % 60)}"
}

@Composable
fun NoteHistoryDialog(db: TeddDatabase, note: Note, draft: NoteDraft, onClose: () -> Unit) {
    // Both states are keyed by note.id, so opening the dialog for another note starts with an
    // empty list and no selection.
    var revisions by remember(note.id) { mutableStateOf<List<Note_revision>>(emptyList()) }
    var picked by remember(note.id) { mutableStateOf<Note_revision?>(null) }
    // The effect re-runs only when the note id changes. The query runs on Dispatchers.Default and
    // its result is assigned back in the effect's scope. picked becomes null when there are no
    // rows, which also hides the restore button.
    LaunchedEffect(note.id) {
        revisions = withContext(Dispatchers.Default) { db.noteRevisionQueries.selectByNote(note.id).executeAsList() }
        picked = revisions.firstOrNull()
    }

    val shape = RoundedCornerShape(TeddTokens.RLg)
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.padding(TeddSpace.S4).widthIn(max = 760.dp).fillMaxWidth().heightIn(max = 620.dp)
                .teddOverlayShadow(shape).background(TeddTokens.SurfaceOverlay, shape)
                .border(1.dp, TeddTokens.Line, shape).padding(TeddSpace.S5),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
        ) {
            Text("Historique des versions", color = TeddTokens.Ink, style = TeddType.title2)
            Text(
                "Une version est gardée avant chaque séance d'écriture, vingt au plus, sur cet appareil.",
                color = TeddTokens.InkMuted, style = TeddType.caption,
            )

            // The list is also empty while the query is still running, so this message shows until
            // the results arrive.
            if (revisions.isEmpty()) {
                Text("Pas encore de version passée pour cette note.", color = TeddTokens.InkMuted, style = TeddType.body)
            } else {
                // weight(1f, false) lets the row take the space left under the dialog's 620dp
                // height cap without being forced to fill it, while keeping it at least 200dp
                // tall.
                Row(Modifier.weight(1f, false).heightIn(min = 200.dp)) {
                    // Versions list in a side pane, preview beside it; each scrolls on its own.
                    TeddSidePane(spec = VERSIONS_PANE, title = "les versions", icon = "clock") {
                        Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            revisions.forEach { r ->
                                val active = picked?.id == r.id
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .background(if (active) TeddTokens.Surface else TeddTokens.SurfaceOverlay, RoundedCornerShape(TeddTokens.RSm))
                                        .clickable { picked = r }.padding(horizontal = TeddSpace.S2, vertical = 8.dp),
                                ) {
                                    Text(dayAndTime(r.created_at), color = if (active) TeddTokens.Ink else TeddTokens.InkMuted, style = TeddType.label)
                                    // Gives a one-line plain-text excerpt of the body; a blank
                                    // body shows "(vide)".
                                    Text(
                                        MarkdownEdits.plain(r.body).ifBlank { "(vide)" },
                                        color = TeddTokens.InkMuted, style = TeddType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }

                    // The selected version, read-only, with its body in portable form.
                    Box(
                        Modifier.weight(1f).fillMaxHeight().padding(start = TeddSpace.S2)
                            .background(TeddTokens.Surface, RoundedCornerShape(TeddTokens.RMd))
                            .border(1.dp, TeddTokens.Line, RoundedCornerShape(TeddTokens.RMd))
                            .verticalScroll(rememberScrollState()).padding(TeddSpace.S4),
                    ) {
                        // The title falls back to "Sans titre" when it is null or blank, and the
                        // body is shown in its portable form.
                        picked?.let { r ->
                            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
                                Text((r.title ?: "").ifBlank { "Sans titre" }, color = TeddTokens.Ink, style = TeddType.title2)
                                Text(NoteExport.portableBody(r.body), color = TeddTokens.Ink, style = TeddType.body)
                            }
                        }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The order matters: keep stores the unsaved draft, together with note.updated_at
                // and the current time, before the draft is overwritten. Without that step the
                // current text would be lost and the restore could not be undone. The body is
                // replaced in a single edit that covers the whole existing length, and a null
                // revision title becomes an empty string.
                picked?.let { r ->
                    TeddButton("Restaurer cette version", onClick = {
                        db.noteRevisionQueries.keep(note.id, draft.title, draft.body.text.toString(), note.updated_at, nowMillis())
                        draft.title = r.title ?: ""
                        draft.body.edit { replace(0, length, r.body) }
                        onClose()
                    }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md, icon = "undo")
                }
                // Closes the dialog without changing the draft or the stored revisions.
                TeddButton("Fermer", onClick = onClose, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
            }
        }
    }
}
