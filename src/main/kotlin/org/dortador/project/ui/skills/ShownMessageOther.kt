/*
 * Turns chat messages into Compose UI. AssistantModel is what the view reads messages and the
 * current assistant from. MessageBlock lays out one ShownMessage: a reader's message is kept to
 * the right, and an assistant reply stacks a label, its text or a streaming placeholder, an
 * optional note and its sources. SourcesBlock looks up a resource for each source through the
 * model and shows each source as a chip that opens it only when a resource was found.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** One rendered message. */
data class ShownMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val status: String,
    val note: String?,
    val sources: List<Source>,
)

/** The assistant model the chat view binds to. */
interface AssistantModel {
    /**
     * When this is null, SourcesBlock skips every provenance lookup, so none of the source chips
     * can be opened.
     */
    val current: AssistantPerson?
    val session: AssistantSession?
    val messages: List<ShownMessage>
    val inputLocked: Boolean
    /** Reader preference: keep typed exercise answers on this device. */
    val keepExerciseAnswers: Boolean
    fun openAssistant(): Boolean
    fun closeAssistant()
    fun send(text: String): Boolean
    fun stop()
    fun changeBook()
    fun clearConversation()
    /** Toggle keeping typed answers. */
    fun setKeepExerciseAnswers(keep: Boolean)
    /** The exercise record. */
    fun exerciseRecords(): List<ExerciseRecord>
}

/* ── pieces ──────────────────────────────────────────────────────────── */

@Composable
private fun MessageBlock(
    model: AssistantModel,
    m: ShownMessage,
    compact: Boolean,
    onOpen: (Source, Skill_resource) -> Unit,
) {
    // Whether the message is from the reader decides the whole layout; the two branches share
    // nothing.
    if (m.fromUser) {
        // The reader's words, pushed to the right by the weighted spacer.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(if (compact) 0.15f else 0.30f))
            SelectionContainer { userMessageText(m) }
        }
    } else {
        // The assistant's reply: label, text, note, then the sources under it.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddIcon("spark", size = 14.dp, tint = TeddTokens.inkMuted)
                Text("Assistant", style = TeddType.caption, color = TeddTokens.inkMuted)
            }
            // Text takes priority over the streaming state. The ellipsis shows only when the text
            // is empty and the status is exactly "streaming". An empty reply with any other status
            // shows no body at all.
            if (m.text.isNotEmpty()) {
                SelectionContainer { assistantMessageText(m) }
            } else if (m.status == "streaming") {
                Text("…", style = TeddType.bodyLg, color = TeddTokens.inkMuted)
            }
            // The note is drawn in the danger colour only when the status is "failed". Other notes
            // are muted.
            m.note?.let { note ->
                Text(
                    note,
                    style = TeddType.caption,
                    color = if (m.status == "failed") TeddTokens.danger else TeddTokens.inkMuted,
                )
            }
            // An empty source list adds no block, so no extra spacing is left under the reply.
            if (m.sources.isNotEmpty()) {
                SourcesBlock(model, m.sources, onOpen)
            }
        }
    }
}

@Composable
private fun SourcesBlock(model: AssistantModel, sources: List<Source>, onOpen: (Source, Skill_resource) -> Unit) {
    // remember keeps one memo for as long as this block stays in composition. Every lookup, across
    // recompositions, is handed the same instance.
    val memo = remember { DeepLinkMemo() }
    // Each source paired with the resource it opens, or null when it can't be opened.
    val items =
        sources.map { s ->
            s to model.current?.let { model.sourceProvenance(s.model, s.skillResourceId, memo) }
        }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A source without a resource still shows as a chip, but clicking it does nothing. It also
        // gets no tint, a plain ink label and no arrow.
        items.forEach { (s, prov) ->
            Chip(
                onClick = { if (prov != null) onOpen(s, prov) },
                tint = if (prov != null) TeddTokens.accent else null,
            ) {
                TeddIcon("bookmark", size = 12.dp, tint = TeddTokens.accent)
                // A label is cut to one line so each chip keeps a fixed height.
                Text(
                    sourceLabel(s),
                    style = TeddType.captionBold,
                    color = if (prov != null) TeddTokens.accent else TeddTokens.ink2,
                    maxLines = 1,
                )
                if (prov != null) Arrow(13.dp)
            }
        }
    }
}
