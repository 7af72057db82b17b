/*
 * Draws the review screen from a ReviewModel and writes taps back into it. Every recomposition
 * reads the model's derived lists (current, remaining, boxes, filtered), so any change to cards,
 * seen or skillFilter redraws the screen. Buttons call model methods or set its creating and
 * editing flags, and those two flags alone decide whether the dialog is shown. ReviewCardArea
 * shows a card in two steps: the front until it is revealed, then the back with the grading
 * buttons. FlashcardDialog keeps its field text in local state and hands it to the model only on
 * save.
 */
package org.dortador.project.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Flashcard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTokens

/**
 * Review tab of Focus: the due card (front, then its back once revealed, then « Su » / « À revoir »),
 * the Leitner boxes, a skill filter and the card list with create / edit / delete.
 */
@Composable
fun ReviewView(model: ReviewModel, compact: Boolean, modifier: Modifier = Modifier) {
    val pad = if (compact) 16.dp else 24.dp
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The total is cards graded plus cards still left. With 2 graded and 3 remaining, this
            // reads "2/5".
            Text(
                "Révisions · ${model.doneToday}/${model.doneToday + model.remaining.size} faites aujourd'hui",
                color = TeddTokens.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            // Only sets the flag. Since editing is still null, the dialog at the end opens in
            // create mode.
            TextButton(onClick = { model.creating = true }) {
                plusIconLambda()
                Spacer(Modifier.width(4.dp))
                Text("Carte")
            }
        }
        // Skill filter: « Toutes » then one chip per skill that has cards.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each filter change also restarts the session, so graded ids and the revealed state
            // do not carry over into another skill's cards.
            ReviewChip("Toutes", model.skillFilter == null) { model.skillFilter = null; model.restartSession() }
            // This reads model.cards, not filtered, so a skill's chip stays visible while another
            // skill is selected. Soft-deleted cards do not count.
            model.skills.filter { s -> model.cards.any { it.skill_id == s.id && it.is_deleted == 0L } }.forEach { s ->
                ReviewChip(s.name, model.skillFilter == s.id) { model.skillFilter = s.id; model.restartSession() }
            }
        }
        // boxCount is zero without a core, so the box line is hidden. With box counts [4, 2, 0] it
        // reads "Boîte 1 : 4 · Boîte 2 : 2 · Boîte 3 : 0".
        if (model.boxCount > 0) {
            Text(
                model.boxes.mapIndexed { i, n -> "Boîte ${i + 1} : $n" }.joinToString(" · "),
                color = TeddTokens.inkMuted, fontSize = 12.sp,
            )
        }
        ReviewCardArea(model)
        // answer sets this only after its coroutine returns. Until then it is null and nothing
        // shows.
        model.lastResult?.let { Text(it, color = TeddTokens.inkMuted, fontSize = 12.sp) }

        // The count covers every live card under the filter, whether due or not.
        Text("Cartes (${model.totalCards})", color = TeddTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Tapping a row sets editing, which opens the dialog in edit mode for that card.
        model.filtered.forEach { card ->
            Row(
                Modifier.fillMaxWidth().background(TeddTokens.surface, RoundedCornerShape(10.dp))
                    .clickable { model.editing = card }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(card.front, color = TeddTokens.ink, fontSize = 13.sp)
                    // listOfNotNull drops the skill name when the card has none or its skill is
                    // not in model.skills. Only the box and the next date then remain.
                    Text(
                        listOfNotNull(model.skillName(card.skill_id), "boîte ${card.box}", "prochaine ${card.due_date}").joinToString(" · "),
                        color = TeddTokens.inkMuted, fontSize = 11.sp,
                    )
                }
            }
        }
    }
    // The dialog sits outside the scrolling column. Passing editing means a null value selects
    // create mode.
    if (model.creating || model.editing != null) {
        FlashcardDialog(model, model.editing)
    }
}

@Composable
private fun ReviewCardArea(model: ReviewModel) {
    // This is the first remaining due card. It is null when nothing is due or every due card has
    // been graded in this session.
    val card = model.current
    Column(
        Modifier.fillMaxWidth().background(TeddTokens.surface, RoundedCornerShape(14.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (card == null) {
            // A dueCount of 0 means nothing was due at all. Otherwise every due card has already
            // been graded this session.
            Text(
                if (model.dueCount == 0) "Aucune carte à réviser aujourd'hui." else "Session terminée.",
                color = TeddTokens.inkMuted, fontSize = 14.sp,
            )
            // Offered only after at least one grade. Clearing seen brings back graded cards whose
            // stored date is still due.
            if (model.doneToday > 0) TextButton(onClick = { model.restartSession() }) { Text("Recommencer") }
            return@Column
        }
        model.skillName(card.skill_id)?.let { Text(it, color = TeddTokens.inkMuted, fontSize = 11.sp) }
        Text(card.front, color = TeddTokens.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        // answer resets revealed to false, so the next card starts on its front.
        if (!model.revealed) {
            TextButton(onClick = { model.reveal() }) { Text("Voir la réponse") }
        } else {
            Text(card.back, color = TeddTokens.ink, fontSize = 15.sp, textAlign = TextAlign.Center)
            card.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = TeddTokens.inkMuted, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // answer grades model.current, which is the card shown here.
                TextButton(onClick = { model.answer(false) }) { Text("À revoir", color = TeddTokens.danger) }
                TextButton(onClick = { model.answer(true) }) { Text("Su", color = TeddTokens.success) }
            }
        }
    }
}

@Composable
private fun ReviewChip(label: String, on: Boolean, onClick: () -> Unit) {
    // The chip only signals its selected state through the lime background and text colour.
    Text(
        label, fontSize = 12.sp, color = if (on) TeddTokens.onLime else TeddTokens.ink,
        modifier = Modifier.background(if (on) TeddTokens.lime else TeddTokens.surfaceSunken, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** Create (existing == null) or edit a card; editing also offers deletion. */
@Composable
private fun FlashcardDialog(model: ReviewModel, existing: Flashcard?) {
    // Keying on existing resets the fields whenever a different card is opened. In create mode the
    // key is null.
    var front by remember(existing) { mutableStateOf(existing?.front ?: "") }
    var back by remember(existing) { mutableStateOf(existing?.back ?: "") }
    var note by remember(existing) { mutableStateOf(existing?.note ?: "") }
    // A new card starts with the skill that is currently filtered, if any.
    var skillId by remember(existing) { mutableStateOf(existing?.skill_id ?: model.skillFilter) }
    // Clears both flags so the dialog closes in either mode.
    val close = { model.creating = false; model.editing = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (existing == null) "Nouvelle carte" else "Modifier la carte", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TeddField("Recto", front, { front = it })
                TeddField("Verso", back, { back = it })
                TeddField("Note", note, { note = it })
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only unarchived skills get a chip. A card whose skill is archived keeps that
                    // id, but no chip shows as selected.
                    ReviewChip("Sans compétence", skillId == null) { skillId = null }
                    model.skills.filter { it.archived == 0L }.forEach { s -> ReviewChip(s.name, skillId == s.id) { skillId = s.id } }
                }
                if (existing != null) {
                    // delete clears editing, which closes the dialog once this recomposes.
                    TextButton(onClick = { model.delete(existing) }) { Text("Supprimer la carte", color = TeddTokens.danger) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { model.save(existing, front.trim(), back.trim(), skillId, note.trim().ifBlank { null }) },
                enabled = front.isNotBlank() && back.isNotBlank(),
            ) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Annuler") } },
    )
}
