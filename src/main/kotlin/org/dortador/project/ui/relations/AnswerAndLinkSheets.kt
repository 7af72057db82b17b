/*
 * Three private Compose sheets let the user answer a question about a person, link two people, and
 * protect the agenda with a passphrase. Each sheet reads and writes through the RelCtx it is given
 * (book, palette, compact flag, callbacks) and calls onClose after its main action. Input state is
 * remembered per sheet target, so opening the sheet for another target starts with fresh fields.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.AnswerData
import org.dortador.project.relations.LinkType
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationQuestions

@Composable
private fun AnswerSheet(ctx: RelCtx, target: RelSheetTarget.Answer, onClose: () -> Unit) {
    // An existing answer is looked up only for a preset question, so a custom question (null)
    // always creates a new answer; every stored answer's data is cast to AnswerData while
    // searching.
    val existing = remember(target) {
        target.question?.let { q -> ctx.book.answersOf(target.personId).firstOrNull { (it.data as AnswerData).question == q } }
    }
    var custom by remember(target) { mutableStateOf("") }
    // Prefills the answer field from the existing answer, or leaves it empty.
    var answer by remember(target) { mutableStateOf((existing?.data as AnswerData?)?.answer ?: "") }
    val own = target.question == null
    // Questions written by the user are stored under a "custom:" key.
    val key = target.question ?: ("custom:" + (if (own) custom.trim() else ""))
    val shownQuestion = if (own) "Ma question" else RelationQuestions.label(key)
    RelSheet(shownQuestion, ctx.compact, onClose) {
        if (own) {
            OutlinedTextField(value = custom, onValueChange = { custom = it }, singleLine = true,
                placeholder = { Text("Ta question…", style = heading) },
                textStyle = heading, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(value = answer, onValueChange = { answer = it }, singleLine = true,
            placeholder = { Text("La réponse…", style = heading) },
            textStyle = heading, modifier = Modifier.fillMaxWidth())
        // For custom questions the key always starts with "custom:", so it is never blank; the
        // custom.isNotBlank check is what blocks an empty own question.
        PrimaryButton("Enregistrer la réponse", enabled = key.isNotBlank() && (!own || custom.isNotBlank()) && answer.isNotBlank()) {
            // An existing answer is replaced through redoAnswer under its id, otherwise a new one
            // is stored; the answer is saved trimmed in both cases.
            if (existing != null) {
                ctx.book.redoAnswer(existing.id, key, answer.trim()); onClose()
            } else {
                ctx.book.answer(target.personId, key, answer.trim()); onClose()
            }
        }
        // The delete button appears only for an existing answer and passes that answer's id to
        // redo.
        if (existing != null) {
            ContentActionButton(ContentIcon.Trash, "Supprimer", destructive = true) {
                ctx.book.redo(existing.id); onClose()
            }
        }
    }
}

@Composable
private fun LinkSheet(ctx: RelCtx, target: RelSheetTarget.Link, onClose: () -> Unit) {
    // If the person no longer exists, the sheet closes and the composable returns without drawing
    // anything.
    val person = ctx.book.person(target.personId) ?: run { onClose(); return }
    val others = ctx.book.people.filter { it.id != target.personId }
    // Defaults to the first other person; with nobody else this is null, which keeps the create
    // button disabled.
    var other by remember(target) { mutableStateOf(others.firstOrNull()?.id) }
    var type by remember(target) { mutableStateOf(LinkType.Friend) }
    // Empty when no other person is selected, so the preview line ends after the arrow.
    val otherName = (others.firstOrNull { it.id == other }?.data as PersonData?)?.name ?: ""
    RelSheet("Lier " + (person.data as PersonData).name, ctx.compact, onClose) {
        // Linking needs at least one other person, so an empty list shows a hint instead of the
        // picker.
        if (others.isEmpty()) {
            ThemedEmptyState("👤", "Ajoute d’abord une autre personne.", ctx.palette)
        } else {
            EyebrowText("CE LIEN UNIT")
            FlowRow(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                others.forEach { o ->
                    val chosen = other == o.id
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = sheetButton(tint = if (chosen) ctx.palette.statusOnline else null) { other = o.id },
                    ) {
                        PersonAvatar(o, 26.dp, concealed = false, { ctx.open(RelSheetTarget.Person(it)) })
                        Spacer(Modifier.width(8.dp))
                        Text(
                            (o.data as PersonData).name, style = heading,
                            color = contentTone(chosen, ctx.palette), fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            EyebrowText("TYPE")
            // Exactly one of the two chips is selected at a time; the type starts as Friend.
            TeddChip(
                label = "🪢 impliquant quelqu’un de mort" ,
                selected = type == LinkType.Heritage,
                onClick = { type = LinkType.Heritage },
            )
            TeddChip(label = "partage simple", selected = type == LinkType.Friend,
                onClick = { type = LinkType.Friend })
            Text(
                (person.data as PersonData).name + " ↔ " + otherName,
                style = heading, color = contentTone(muted = true, palette = ctx.palette),
            )
            PrimaryButton(
                "Créer le lien",
                enabled = other != null,
            ) { other?.let { o ->
                ctx.book.link(target.personId, o, type, null, ctx.open()) { ctx.onError(it) }
                ctx.invalidate(); onClose()
            } }
        }
    }
}

@Composable
private fun ProtectSheet(ctx: RelCtx, onClose: () -> Unit) {
    // These fields have no remember key, so they keep their text for as long as the sheet stays
    // composed.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    RelSheet("Protéger par une phrase", ctx.compact, onClose) {
        // For example, "abcdefgh" typed twice is valid, while "abcdefg" is too short and a
        // mismatch also fails.
        val valid = passphrase == confirm && passphrase.length >= 8
        Text(
            "Le contenu devient illisible partout tant que cette phrase n’est pas entrée. À perdre, tout est perdu.",
            style = heading, color = contentTone(muted = true, palette = ctx.palette),
        )
        SheetField(passphrase, { passphrase = it }, "Phrase secrète …")
        SheetField(confirm, { confirm = it }, "La répéter …")
        // The hint appears only once typing has started; a mismatch shows no message and only
        // leaves the button disabled.
        if (passphrase.isNotEmpty() && passphrase.length < 8) {
            Text(
                "Huit caractères minimum.",
                style = captionLabel, color = contentTone(muted = true, palette = ctx.palette),
            )
        }
        PrimaryButton("Protéger l’agenda", enabled = valid) {
            // The passphrase is passed to onProtect untrimmed, exactly as typed.
            ctx.onProtect(passphrase); onClose()
        }
    }
}
