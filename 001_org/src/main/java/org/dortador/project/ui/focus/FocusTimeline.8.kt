package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import org.dortador.project.db.repo.TimeScale
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

@Composable
private fun TimelineDraftSheet(draft: BlockDraft, candidates: List<Pomodoro_item>, model: FocusModel, state: TimelineState) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        // A null id marks a block that is not yet saved.
        Text(if (draft.id == null) "Fixer une action" else "Modifier l'action", color = TeddTokens.ink, style = TeddType.bodyStrong)

        // The link decides whether the title is editable; a linked block shows the task title
        // read-only.
        if (draft.itemId == null) {
            // Free block: type what you'll do.
            TeddField(
                label = "Action",
                value = draft.title,
                onChange = { draftTitleChanged(state, draft, it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Ce que vous vous engagez à faire",
            )
        } else {
            // Linked to a task of the day.
            Column {
                Text(draft.title, color = TeddTokens.ink, style = TeddType.label)
                Text("Tâche du jour : la cocher dans la liste confirme ce créneau.", color = TeddTokens.inkMuted, style = TeddType.caption)
            }
        }

        TimeStepper("Début", draft.start) { draftStartChanged(draft, state, it) }
        TimeStepper("Fin", draft.end) { draftEndChanged(draft, state, it) }
        Text("Durée : ${TimeScale.duration(draft.end - draft.start)}", color = TeddTokens.inkMuted, style = TeddType.caption)

        if (candidates.isNotEmpty()) {
            Text("Ou une tâche du jour", color = TeddTokens.ink, style = TeddType.label)
            // The height cap keeps this inner scroll bounded inside the outer verticalScroll;
            // Compose rejects nested same-direction scrolling with unbounded height.
            Column(
                Modifier.heightIn(max = 190.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                candidates.forEach { item ->
                    val meta = model.resolveMeta(item)
                    // Only the row whose id matches the draft's link is highlighted, and tapping
                    // it again unlinks.
                    val used = draft.itemId == item.id
                    val shape = RoundedCornerShape(TeddTokens.rSm)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(if (used) TeddTokens.limeSoft else TeddTokens.surfaceSunken, shape)
                            .clickable {
                                // Each tap replaces the whole draft in state with a copy, so the
                                // sheet redraws from the new value.
                                state.draft = if (used) {
                                    // Tapping the selected task again detaches the link.
                                    draft.copy(itemId = null, title = "")
                                } else {
                                    // Picking a task sets the block's length from its duration (rounded to the grid).
                                    val length = meta.minutes?.takeIf { it > 0 }?.let { TimeScale.snap(it).coerceAtLeast(5) }
                                    // The new block keeps its start and only moves the end.
                                    val pair = TimeScale.span(draft.start, draft.start + (length ?: (draft.end - draft.start)))
                                    draft.copy(itemId = item.id, title = meta.title, start = pair.first, end = pair.second)
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TeddIcon(if (used) "check" else "plus", size = 13.dp, tint = TeddTokens.inkMuted)
                        Text(meta.title, Modifier.weight(1f), color = TeddTokens.ink, style = TeddType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        meta.minutes?.takeIf { it > 0 }?.let { Text(TimeScale.duration(it), color = TeddTokens.inkMuted, style = TeddType.monoSm) }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            TeddButton("Annuler", { state.draft = null }, modifier = Modifier.weight(1f))
            // Saving needs a non-blank title, which a linked task supplies through meta.title and
            // a free block through the field.
            TeddButton(
                if (draft.id == null) "Fixer" else "Enregistrer",
                { state.saveDraft() },
                kind = TeddButtonKind.Primary,
                modifier = Modifier.weight(1f),
                enabled = draft.title.isNotBlank(),
            )
        }
    }
}
