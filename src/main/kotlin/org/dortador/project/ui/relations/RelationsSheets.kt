/*
 * Renders the edit sheets of the relations book (a person's fiche, a logged action, an answer, a
 * link and the passphrase protection) and picks the one that matches a RelSheetTarget. Each sheet
 * keeps its draft in MutableState remembered per target, so opening another target starts a fresh
 * draft. Small top-level helpers read and write those states. Values such as validity, the
 * action's points and the link sentence are worked out again on every recomposition. The
 * Enregistrer buttons pass a trimmed data object to ctx.model.save together with ctx.vault, then
 * call onClose, and deletions go through ctx.model.delete.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.teddClickable
import org.dortador.project.relations.ActionData
import org.dortador.project.relations.RelationQuestions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.ActionNature
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.AnswerData
import org.dortador.project.relations.Circle
import org.dortador.project.relations.LinkData
import org.dortador.project.relations.LinkType
import org.dortador.project.relations.Opened
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddPasswordTransformation

// Opens the relation sheet that matches the given target.
@Composable
fun RelationSheets(ctx: RelCtx, target: RelSheetTarget, onClose: () -> Unit, onPersonDeleted: () -> Unit) {
    // The match is exhaustive over the target kinds. Protect is matched by equality rather than by
    // a type check, so it carries no fields and ProtectSheet receives only the context and
    // onClose.
    when (target) {
        is RelSheetTarget.Person -> PersonSheet(ctx, target, onClose, onPersonDeleted)
        is RelSheetTarget.Action -> ActionSheet(ctx, target, onClose)
        is RelSheetTarget.Answer -> AnswerSheet(ctx, target, onClose)
        is RelSheetTarget.Link -> LinkSheet(ctx, target, onClose)
        RelSheetTarget.Protect -> ProtectSheet(ctx, onClose)
    }
}

/**
 * Shared caption above each group of fields, in the ink colour with the label style.
 */
@Composable
private fun Label(text: String) {
    Text(text = text, color = TeddTokens.ink, style = TeddType.label)
}

/**
 * Generic single-choice row. A chip counts as selected when it is equal (==) to selected, so for
 * record types equality decides the highlight. If selected is not in options, no chip is
 * highlighted.
 */
@Composable
private fun <T> Choice(
    label: String,
    options: List<T>,
    selected: T,
    text: (T) -> String,
    onPick: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // One FilterChip per option, laid out by FlowRow so chips wrap onto new lines. Tapping
            // the chip that is already selected still calls onPick with the same value.
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onPick(option) },
                    label = { Text(text(option)) },
                )
            }
        }
    }
}

/**
 * The pills of a choice row, one per option; the selected option is highlighted.
 */
@Composable
private fun <T> FlowRowScope.ChoiceOptions(
    options: List<T>,
    selected: T,
    text: (T) -> String,
    onPick: (T) -> Unit,
) {
    for (o in options) {
        // The click lambda is remembered with onPick and the option as keys. The pill keeps the
        // same lambda across recompositions until the caller hands in a new onPick or the option
        // changes.
        val pick = remember(onPick, o) { { onPick(o) } }
        RelPill(text(o), o == selected, onClick = pick)
    }
}

/* ---- field updates (immutable copy of the edited person) ---- */
private fun setFirstName(draft: MutableState<PersonData>, v: String) {
    // Assigning a new copy is what notifies the readers of the state. The edited values stay in
    // this draft until savePerson trims them and saves them.
    draft.value = draft.value.copy(first = v)
}

private fun setLastName(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(last = v)
}

private fun setRole(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(role = v)
}

/**
 * The birthday is kept as raw typed text, apart from the draft. PersonSheet parses it on every
 * recomposition, and only the parsed value reaches the saved record.
 */
private fun setBirthday(birthday: MutableState<String>, v: String) {
    birthday.value = v
}

/**
 * Function form of the Circle's label property, used as the chip text in the circle choice.
 */
private fun Circle.label(): String = this.label

private fun setCircle(draft: MutableState<PersonData>, c: Circle) {
    // Only the circle's key is stored in the person. PersonSheet turns it back into a Circle
    // through Circle.of when it shows the choice.
    draft.value = draft.value.copy(circle = c.key)
}

private fun setRhythm(draft: MutableState<PersonData>, v: Int) {
    // rhythmDays holds one of the values of RelationDates.RHYTHMS, which the rhythm choice offers
    // as options.
    draft.value = draft.value.copy(rhythmDays = v)
}

/**
 * Only the first character of the rhythm label is uppercased and the rest is left as it is.
 */
private fun Int.rhythmText(): String =
    RelationDates.rhythmLabel(this).replaceFirstChar { it.uppercase() }

private fun setContact(draft: MutableState<PersonData>, v: Int) {
    // The stars widget reports the chosen importance through this setter. The name says contact,
    // but the field written is importance.
    draft.value = draft.value.copy(importance = v)
}

private fun setMet(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(met = v)
}

private fun setAbout(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(about = v)
}

/** First tap arms the confirmation, the second deletes the person and closes the sheet. */
private fun confirmDeleteClick(ctx: RelCtx, existing: Opened<PersonData>, onDeleted: () -> Unit, onClose: () -> Unit, confirmDelete: MutableState<Boolean>) {
    // The first tap only arms the flag and returns. The flag is remembered per target, so it drops
    // back to false only when the sheet is opened for another target, and meanwhile the button
    // shows the longer warning label.
    if (!confirmDelete.value) {
        confirmDelete.value = true
        return
    }
    // The call deletes the whole id list that ctx.book.idsWith returns for this person, in one
    // call, rather than only the person's own id.
    ctx.model.delete(ctx.book.idsWith(existing.id))
    // onDeleted runs before onClose, so the caller hears about the deletion before the sheet is
    // dismissed.
    onDeleted()
    onClose()
}

private fun savePerson(existing: Opened<PersonData>?, draft: MutableState<PersonData>, parsedBirthday: String?, ctx: RelCtx, onClose: () -> Unit) {
    // Every free-text field is trimmed before saving. Blank-only names cannot get here, because
    // the save button needs a non-blank first or last name.
    val clean = draft.value.copy(
        first = draft.value.first.trim(),
        last = draft.value.last.trim(),
        role = draft.value.role.trim(),
        about = draft.value.about.trim(),
        met = draft.value.met.trim(),
        // A birthday that could not be parsed is stored as empty.
        birthday = parsedBirthday ?: "",
    )
    // A null id makes the save a new record. The callback receives the saved id and opens the new
    // person only when no fiche was being edited.
    ctx.model.save(ctx.vault, clean, existing?.id) { id ->
        if (existing == null) ctx.openPerson(id)
    }
    // The sheet closes right after the save call. It does not wait for the id callback.
    onClose()
}

// Content of the action sheet: type choice, day row, note and save button.
@Composable
private fun ColumnScope.ActionSheetContent(
    points: Double,
    options: List<ActionType>,
    typeState: MutableState<ActionType>,
    person: Opened<PersonData>,
    fitsState: MutableState<Boolean>,
    dayState: MutableState<String>,
    noteState: MutableState<String>,
    ctx: RelCtx,
    target: RelSheetTarget.Action,
    repaired: Opened<ActionData>?,
    repeat: Boolean,
    onClose: () -> Unit,
) {
    // The type chooser appears only when there is more than one option. A repair offers just
    // ActionType.Repair, so its sheet hides the choice.
    if (options.size > 1) {
        Choice("Quoi", options, actionSheetType(typeState), { actionSheetLabelOf(it) }, { actionSheetOnTypeChange(typeState, it) })
    }

    // Le jour, avec « Aujourd'hui » comme raccourci.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label("Quand")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            // Steps the chosen day back by one, with no lower limit.
            TeddIconButton(onClick = { setActionSheetDay(dayState, TeddDates.addDays(actionSheetDay(dayState), -1)) }, icon = previousIcon)  // reculer d'un jour
            val isToday = actionSheetDay(dayState) == ctx.today
            // The label reads "Aujourd'hui" for today and "Hier" for the day before. Any other day
            // goes through formatShort, which adds the year when the first four characters differ
            // from today's. If formatShort returns null, the raw day string is shown.
            val dayLabel = actionSheetDay(dayState).let { d ->
                when (d) { ctx.today -> "Aujourd'hui"; TeddDates.addDays(ctx.today, -1) -> "Hier"; else -> TeddDates.formatShort(d, d.take(4) != ctx.today.take(4)) ?: d }
            }
            Text(dayLabel, modifier = Modifier.padding(horizontal = TeddSpace.S2), color = TeddTokens.ink, style = TeddType.bodyStrong)
            // The next-day arrow appears only when the day sorts before today as a string, so the
            // day can never be moved past today.
            if (actionSheetDay(dayState) < ctx.today) TeddIconButton(onClick = { setActionSheetDay(dayState, TeddDates.addDays(actionSheetDay(dayState), 1)) }, icon = nextIcon)  // avancer d'un jour
            // Weighted spacer that pushes the "Aujourd'hui" shortcut to the right edge.
            Box(Modifier.weight(1f))
            if (!isToday) {
                // The shortcut only appears once the day has left today, and it resets the day to
                // ctx.today.
                RelPill(label = "Aujourd'hui", onClick = { actionSheetResetDay(ctx, dayState) })
            }
        }
    }

    // Un geste qui touche juste ce qu'elle aime : +50 %.
    if (actionSheetType(typeState).nature == ActionNature.Good) {
        // The fits toggle is offered only for good actions. Its state still flips for other
        // natures, but actionSheetSave drops it and the points ignore it.
        RelPill(
            label = "Ça touche ce qu'elle aime  ×1,5",
            active = actionSheetFits(fitsState),
            iconToken = "heart",
            iconTint = TeddTokens.success,
            onClick = { setActionSheetFits(fitsState, !actionSheetFits(fitsState)) },
        )
        val likes = person.data.likes
        // The person's likes are listed under the toggle as a reminder, and only when there are
        // any.
        if (likes.isNotEmpty()) {
            Text("Elle aime : " + likes.joinToString(", "), color = TeddTokens.inkMuted, style = TeddType.caption)
        }
    }

    // The hint follows the nature of the chosen type, and each of the three natures has its own
    // sentence.
    RelArea("Une phrase", actionSheetNote(noteState), { noteState.value = it },
        hint = when (actionSheetType(typeState).nature) {
            ActionNature.Bad -> "Ce qui s'est passé, ce qu'il faudra réparer."
            ActionNature.Repair -> "Ce que j'ai fait pour réparer."
            ActionNature.Good -> "Ce qui s'est dit, ce que j'ai appris, ce que j'ai promis."
        }, minHeight = 72.dp)

    // Footer with the points preview on the left and the save button pushed right by the weighted
    // column.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Column(modifier = Modifier.weight(1f)) {
            // RelationScore.signed formats the points with their sign. Negative points are shown
            // in the danger colour, zero and positive ones in the success colour.
            Text(RelationScore.signed(points) + " sur la note", color = if (points < 0) TeddTokens.danger else TeddTokens.success, style = TeddType.bodyStrong)
            // This note matches the points formula, which applies REPEAT_FACTOR only to a good
            // action repeated on the same day.
            if (repeat && actionSheetType(typeState).nature == ActionNature.Good) {
                Text("Déjà enregistrée ce jour-là : elle compte pour moitié.", color = TeddTokens.inkMuted, style = TeddType.caption)
            }
        }
        // The save reads the states at the moment of the click, not the values captured when the
        // content was composed.
        TeddButton("Enregistrer", onClick = { actionSheetSave(ctx, target, repaired, onClose, typeState, dayState, noteState, fitsState) }, kind = TeddButtonKind.Primary)
    }
}

/** Le contenu du tiroir de réponse. */
@Composable
private fun ColumnScope.answerSheetBody(
    own: Boolean,
    question: MutableState<String>,
    answer: MutableState<String>,
    existing: Opened<AnswerData>?,
    ctx: RelCtx,
    close: () -> Unit,
    target: RelSheetTarget.Answer,
    key: String,
) {
    // The question field appears only for an own question. A preset question is fixed by its key.
    if (own) {
        TeddField(
            "La question",
            question.value,
            { question.value = it },
            Modifier.fillMaxWidth(),
            hint = "Ce que je veux savoir d'elle",
        )
    }
    RelArea("Ce que je sais", answer.value, { answer.value = it }, "Écris ce que tu as appris.", 96.dp)
    // The point notice is shown only when the answer is new.
    if (existing == null) {
        Text(
            "Apprendre quelque chose sur elle ajoute 1 point à la note.",
            color = TeddTokens.inkMuted,
            style = TeddType.caption,
        )
    }
    // Save needs a non-blank answer, and for an own question a non-blank question as well. The key
    // passed in already holds the trimmed question behind the custom prefix.
    Row(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (existing != null) {
            // Only an existing answer can be erased, and just its own id is deleted.
            TeddButton(
                "Effacer",
                onClick = {
                    ctx.model.delete(listOf(existing.id))
                    close()
                },
                kind = TeddButtonKind.Ghost,
                icon = "trash",
            )
        }
        Box(Modifier.weight(1f))
        // Editing keeps the answer's original day, so it does not move to today; only a new answer
        // takes ctx.today.
        TeddButton(
            "Enregistrer",
            onClick = {
                ctx.model.save(
                    ctx.vault,
                    AnswerData(target.personId, key, answer.value.trim(), existing?.data?.day ?: ctx.today),
                    existing?.id,
                )
                close()
            },
            kind = TeddButtonKind.Primary,
            enabled = answer.value.isNotBlank() && (!own || question.value.isNotBlank()),
        )
    }
}

/** Le nom affiché pour une fiche de personne. */
private fun linkSheetPersonName(f: Opened<PersonData>): String = f.data.name

/** Retient la fiche choisie comme autre personne du lien. */
private fun linkSheetPick(other: MutableState<String?>, f: Opened<PersonData>) {
    // Only the picked person's id is kept. The name shown in the sentence is looked up again from
    // it in LinkSheet.
    other.value = f.id
}

// ---------------------------------------------------------------------------
// Shared primitives
// ---------------------------------------------------------------------------

/** Libellé du type de lien, avec la première lettre en majuscule. */
private fun LinkType.labelCap(): String =
    label.replaceFirstChar { it.uppercase() }

// ---------------------------------------------------------------------------
// Link sheet
// ---------------------------------------------------------------------------

private fun linkSheetOther(other: MutableState<String?>): String? = other.value

/**
 * Thin setters and getters over the link sheet states, so the content code reads the same way as
 * the other sheets.
 */
private fun linkSheetSetOther(other: MutableState<String?>, value: String?) {
    other.value = value
}

private fun linkSheetType(type: MutableState<LinkType>): LinkType = type.value

private fun linkSheetSetType(type: MutableState<LinkType>, value: LinkType) {
    type.value = value
}

private fun linkSheetPickType(type: MutableState<LinkType>, picked: LinkType) {
    linkSheetSetType(type, picked)
}

/** Enregistre le lien si une autre personne est choisie, puis ferme la feuille. */
private fun linkSheetSave(
    onClose: () -> Unit,
    other: MutableState<String?>,
    ctx: RelCtx,
    target: RelSheetTarget.Link,
    type: MutableState<LinkType>,
) {
    // Nothing is saved when no other person is set, but the sheet still closes. The Lier button is
    // disabled in that case anyway.
    linkSheetOther(other)?.let { otherId ->
        ctx.model.save(
            ctx.vault,
            LinkData(target.personId, otherId, linkSheetType(type).key),
        )
    }
    onClose()
}

@Composable
private fun ColumnScope.linkSheetContent(
    others: List<Opened<PersonData>>,
    other: MutableState<String?>,
    type: MutableState<LinkType>,
    person: Opened<PersonData>,
    otherName: String,
    ctx: RelCtx,
    target: RelSheetTarget.Link,
    onClose: () -> Unit,
) {
    // The highlight falls back to others.first() when the stored id matches nobody. This needs a
    // non-empty list, which LinkSheet guarantees by showing this content only when others is
    // non-empty.
    Choice(
        "Avec qui",
        options = others,
        selected = others.firstOrNull { it.id == linkSheetOther(other) } ?: others.first(),
        text = { linkSheetOpenedText(it) },
        onPick = { linkSheetPickOther(other, it) },
    )
    // Every LinkType entry is offered, and each label gets its first letter uppercased.
    Choice(
        "Quel lien",
        options = LinkType.entries,
        selected = linkSheetType(type),
        text = { it.labelCap() },
        onPick = { linkSheetPickType(type, it) },
    )
    val name = person.data.name
    // Introduced gets its own phrasing. Every other type puts its label between the two names.
    val sentence = if (linkSheetType(type) == LinkType.Introduced) {
        "$name m'a présenté $otherName."
    } else {
        "$name est ${linkSheetType(type).label} $otherName."
    }
    Text(sentence, style = TeddType.body, color = TeddTokens.inkMuted)
    Row {
        Box(modifier = Modifier.weight(1f))
        // Linking is enabled only once another person is chosen.
        TeddButton(
            "Lier",
            onClick = { linkSheetSave(onClose, other, ctx, target, type) },
            kind = TeddButtonKind.Primary,
            enabled = linkSheetOther(other) != null,
        )
    }
}

// ---------------------------------------------------------------------------
// Protect sheet
// ---------------------------------------------------------------------------

private fun protectSheetPassphraseChanged(passphrase: MutableState<String>, text: String) {
    // Wrappers that forward typed text to the protect sheet states.
    protectSheetSetPassphrase(passphrase, text)
}

private fun protectSheetConfirmChanged(confirm: MutableState<String>, text: String) {
    protectSheetSetConfirm(confirm, text)
}

/** Sheet that protects the relations with a secret passphrase, entered twice. */
@Composable
private fun ProtectSheet(ctx: RelCtx, onClose: () -> Unit) {
    // Remembered without a key, so both fields keep their text only while this sheet stays
    // composed.
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    RelSheet("Protéger par une phrase", ctx.compact, onClose) {
        Text(
            "Aujourd'hui tes relations ne s'ouvrent que sur cet appareil. Avec une phrase secrète, elles" +
                " s'ouvriront aussi sur les autres, et l'app la demandera à chaque lancement. Elle n'est" +
                " écrite nulle part : perdue, tes relations ne s'ouvrent plus.",
            style = TeddType.body,
            color = TeddTokens.inkMuted,
        )
        // Both fields mask their input through teddPasswordTransformation.
        TeddField(
            label = "Phrase secrète", value = passphrase,
            onValueChange = { passphrase = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = teddPasswordTransformation(),
        )
        TeddField(
            label = "Encore une fois", value = confirm,
            onValueChange = { confirm = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = teddPasswordTransformation(),
        )
        // Only warn once the confirmation has been started
        if (confirm.isNotEmpty() && confirm != passphrase) {
            Text("Les deux phrases ne sont pas les mêmes.", style = TeddType.caption, color = TeddTokens.danger)
        }
        Row {
            Box(Modifier.weight(1f))
            // The button is enabled only when the model is not busy and both phrases are non-empty
            // and equal. onClose is handed to protect rather than called here, so closing is left
            // to the model.
            TeddButton(
                if (ctx.model.busy) "Un instant…" else "Protéger",
                onClick = { ctx.model.protect(ctx.vault, passphrase, onClose) },
                kind = TeddButtonKind.Primary,
                enabled = !ctx.model.busy && passphrase.isNotEmpty() && confirm == passphrase,
            )
        }
    }
}

/* ---- the sheets, assembled from the pieces above ---- */

/** A person's fiche: identity, circle, importance, rhythm, how we met; new or edited. */
@Composable
private fun PersonSheet(ctx: RelCtx, target: RelSheetTarget.Person, onClose: () -> Unit, onDeleted: () -> Unit) {
    // Looked up once per target. A null personId means a new person, and existing stays null.
    val existing = remember(target) { target.personId?.let { ctx.book.person(it) } }
    // A new person starts with since set to ctx.today. An edited one starts from its stored data.
    val draft = remember(target) { mutableStateOf(existing?.data ?: PersonData(since = ctx.today)) }
    // A stored birthday is turned back into input text with formatBirthdayInput, and a blank one
    // gives an empty field.
    val birthday = remember(target) { mutableStateOf(existing?.data?.birthday?.takeIf { it.isNotBlank() }?.let(RelationDates::formatBirthdayInput) ?: "") }
    val confirmDelete = remember(target) { mutableStateOf(false) }
    // An empty birthday is allowed; a typed one must be readable.
    val parsedBirthday = RelationDates.parseBirthday(birthday.value)
    val birthdayOk = birthday.value.isBlank() || parsedBirthday != null
    // The fiche needs a first or last name that is not blank. For example, first "  " and last ""
    // fail, so the save stays disabled.
    val valid = (draft.value.first.isNotBlank() || draft.value.last.isNotBlank()) && birthdayOk
    RelSheet(if (existing == null) "Nouvelle personne" else "Modifier la fiche", ctx.compact, onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            TeddField("Prénom", draft.value.first, { setFirstName(draft, it) }, Modifier.weight(1f))
            TeddField("Nom", draft.value.last, { setLastName(draft, it) }, Modifier.weight(1f))
        }
        TeddField("Ce qu'elle est pour moi", draft.value.role, { setRole(draft, it) }, Modifier.fillMaxWidth(), placeholder = "sœur, mentor, collègue…")
        TeddField("Anniversaire", birthday.value, { setBirthday(birthday, it) }, Modifier.fillMaxWidth(), placeholder = "14/03 ou 14/03/1990")
        if (!birthdayOk) Text("Date illisible : écris le jour puis le mois, par exemple 14/03.", color = TeddTokens.danger, style = TeddType.caption)
        // The stored circle key is mapped back to its Circle so that the right chip is
        // highlighted.
        Choice("Cercle", Circle.entries, Circle.of(draft.value.circle), { it.label() }) { setCircle(draft, it) }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label("À quel point elle compte")
            // The stars are drawn at 22 dp and write the importance through setContact.
            Stars(draft.value.importance, 22.dp) { setContact(draft, it) }
        }
        // The current rhythm is highlighted only if rhythmDays is exactly one of
        // RelationDates.RHYTHMS.
        Choice("Rythme souhaité", RelationDates.RHYTHMS, draft.value.rhythmDays, { it.rhythmText() }) { setRhythm(draft, it) }
        TeddField("Comment on s'est rencontrés", draft.value.met, { setMet(draft, it) }, Modifier.fillMaxWidth())
        RelArea("Description", draft.value.about, { setAbout(draft, it) }, "Qui elle est, ce qui la caractérise.")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Delete is offered only for an existing fiche. Its label switches after the first
            // tap, and the second tap deletes.
            if (existing != null) {
                TeddButton(
                    if (confirmDelete.value) "Supprimer la fiche et son journal" else "Supprimer",
                    onClick = { confirmDeleteClick(ctx, existing, onDeleted, onClose, confirmDelete) },
                    kind = TeddButtonKind.Danger,
                )
            }
            Box(Modifier.weight(1f))
            TeddButton("Enregistrer", onClick = { savePerson(existing, draft, parsedBirthday, ctx, onClose) }, kind = TeddButtonKind.Primary, enabled = valid)
        }
    }
}

/** Logs what happened with a person: a good action, a misstep, or the repair of a misstep. */
@Composable
private fun ActionSheet(ctx: RelCtx, target: RelSheetTarget.Action, onClose: () -> Unit) {
    // When the person cannot be found, the sheet calls onClose and returns without drawing
    // anything.
    val person = ctx.book.person(target.personId) ?: run { onClose(); return }
    // The repaired action is looked up by id among this person's actions. It is null when there is
    // no repairs id or when the id matches nothing, and then the sheet falls back to the bad or
    // good options.
    val repaired = remember(target) { target.repairs?.let { rid -> ctx.book.actionsOf(target.personId).firstOrNull { it.id == rid } } }
    val options = when {
        repaired != null -> listOf(ActionType.Repair)
        target.bad -> ActionType.Bad
        else -> ActionType.Good
    }
    // A preset outside the offered options falls back to the first option.
    val typeState = remember(target) { mutableStateOf(target.preset?.let { ActionType.of(it) }?.takeIf { it in options } ?: options.first()) }
    // The day starts at today, the note empty and fits off. All three reset whenever the target
    // changes.
    val dayState = remember(target) { mutableStateOf(ctx.today) }
    val noteState = remember(target) { mutableStateOf("") }
    val fitsState = remember(target) { mutableStateOf(false) }
    val type = typeState.value
    // The same kind of good action on the same day counts half.
    val repeat = ctx.book.actionsOf(target.personId).any { it.data.type == type.key && it.data.day == dayState.value }
    val points = when (type.nature) {
        // Example: a good type of weight 2, with fits off and no repeat, gives 2 × 1.0 × 1.0 =
        // 2.0. Fits and repeat each multiply in their factor.
        ActionNature.Good -> type.weight * (if (fitsState.value) RelationScore.FIT_BONUS else 1.0) * (if (repeat) RelationScore.REPEAT_FACTOR else 1.0)
        // A misstep subtracts its full weight, so weight 2 gives -2.0.
        ActionNature.Bad -> -type.weight
        // A repair earns a share of the repaired action's weight, not of the Repair type's own
        // weight. Without a repaired action it earns 0.0.
        ActionNature.Repair -> (repaired?.let { ActionType.of(it.data.type).weight } ?: 0.0) * RelationScore.REPAIR_SHARE
    }
    // The first name is preferred in the title, and the full name is used when the first name is
    // blank.
    val name = person.data.first.ifBlank { person.data.name }
    val title = when {
        // The repair title names the repaired action's type, in lowercase.
        repaired != null -> "Réparer : " + ActionType.of(repaired.data.type).label.lowercase()
        target.bad -> "Un faux pas avec $name"
        else -> "Avec $name, j'ai…"
    }
    RelSheet(title, ctx.compact, onClose) {
        ActionSheetContent(points, options, typeState, person, fitsState, dayState, noteState, ctx, target, repaired, repeat, onClose)
    }
}

/**
 * One-line accessors over the action sheet states, used by the content and by the save.
 */
private fun actionSheetType(typeState: MutableState<ActionType>): ActionType = typeState.value
private fun actionSheetLabelOf(type: ActionType): String = type.label
private fun actionSheetOnTypeChange(typeState: MutableState<ActionType>, type: ActionType) { typeState.value = type }
private fun actionSheetDay(dayState: MutableState<String>): String = dayState.value
private fun setActionSheetDay(dayState: MutableState<String>, day: String) { dayState.value = day }
/**
 * Puts the day back to ctx.today, the target of the "Aujourd'hui" shortcut.
 */
private fun actionSheetResetDay(ctx: RelCtx, dayState: MutableState<String>) { dayState.value = ctx.today }
private fun actionSheetFits(fitsState: MutableState<Boolean>): Boolean = fitsState.value
private fun setActionSheetFits(fitsState: MutableState<Boolean>, fits: Boolean) { fitsState.value = fits }
private fun actionSheetNote(noteState: MutableState<String>): String = noteState.value

/** Seals the action (fits only counts for a good action) and closes the sheet. */
private fun actionSheetSave(
    ctx: RelCtx,
    target: RelSheetTarget.Action,
    repaired: Opened<ActionData>?,
    onClose: () -> Unit,
    typeState: MutableState<ActionType>,
    dayState: MutableState<String>,
    noteState: MutableState<String>,
    fitsState: MutableState<Boolean>,
) {
    // The type is read once, so the key and the fits rule use the same value.
    val type = typeState.value
    // A blank day falls back to today. fits is kept only for a good action, and repairs carries
    // the repaired action's id, or null.
    ctx.model.save(
        ctx.vault,
        ActionData(
            personId = target.personId,
            type = type.key,
            day = dayState.value.ifBlank { ctx.today },
            note = noteState.value.trim(),
            fits = fitsState.value && type.nature == ActionNature.Good,
            repairs = repaired?.id,
        ),
    )
    // The sheet closes right after the save call.
    onClose()
}

/** Answers a "get to know" question, or writes one's own question with its answer. */
@Composable
private fun AnswerSheet(ctx: RelCtx, target: RelSheetTarget.Answer, onClose: () -> Unit) {
    // An existing answer is looked up only for a preset question, by matching its key. An own
    // question always starts a new answer.
    val existing = remember(target) { target.question?.let { q -> ctx.book.answersOf(target.personId).firstOrNull { it.data.question == q } } }
    val own = target.question == null
    // An own question starts empty, and the answer text starts from the existing answer if there
    // is one.
    val question = remember(target) { mutableStateOf("") }
    val answer = remember(target) { mutableStateOf(existing?.data?.answer ?: "") }
    // Own questions are stored under the custom prefix.
    val key = target.question ?: (RelationQuestions.CUSTOM + question.value.trim())
    // A preset question uses its label as the title, looked up from the key.
    RelSheet(if (own) "Ma question" else RelationQuestions.label(key), ctx.compact, onClose) {
        answerSheetBody(own, question, answer, existing, ctx, onClose, target, key)
    }
}

/** Links the person to another one of the book. */
@Composable
private fun LinkSheet(ctx: RelCtx, target: RelSheetTarget.Link, onClose: () -> Unit) {
    // A person who can no longer be found closes the sheet before anything is drawn.
    val person = ctx.book.person(target.personId) ?: run { onClose(); return }
    // Nobody can be linked to themselves.
    val others = ctx.book.people.filter { it.id != target.personId }
    // The chosen person defaults to the first other person, or to null when the book has nobody
    // else.
    val other = remember(target) { mutableStateOf(others.firstOrNull()?.id) }
    // Every new link starts as Friend.
    val type = remember(target) { mutableStateOf(LinkType.Friend) }
    // The other person's name is empty when the chosen id matches nobody.
    val otherName = others.firstOrNull { it.id == other.value }?.let(::linkSheetPersonName) ?: ""
    RelSheet("Lier " + person.data.name, ctx.compact, onClose) {
        // With nobody else in the book, only a hint is shown and there is no Lier button.
        if (others.isEmpty()) {
            Text("Ajoute d'abord une autre personne.", color = TeddTokens.inkMuted, style = TeddType.body)
        } else {
            linkSheetContent(others, other, type, person, otherName, ctx, target, onClose)
        }
    }
}

/**
 * Adapters that let the link choice show and pick Opened persons through the shared helpers.
 */
private fun linkSheetOpenedText(f: Opened<PersonData>): String = linkSheetPersonName(f)
private fun linkSheetPickOther(other: MutableState<String?>, f: Opened<PersonData>) = linkSheetPick(other, f)
/**
 * Direct setters for the two passphrase states.
 */
private fun protectSheetSetPassphrase(passphrase: MutableState<String>, text: String) { passphrase.value = text }
private fun protectSheetSetConfirm(confirm: MutableState<String>, text: String) { confirm.value = text }
