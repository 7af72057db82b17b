/*
 * Two private Compose sheets edit relations data held in ctx.book. PersonSheet creates or edits a
 * person, with name, category, details and accompaniment, and can delete that person. ActionSheet
 * logs a good action, a misstep, or the repair of an earlier action, and shows a points figure as
 * the user picks. Each form's state lives in remember blocks keyed on the target, so opening a
 * different target starts a fresh draft. The book is written only on save or a confirmed delete,
 * and then the onClose or onDeleted callback is called.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.relations.ActionData
import org.dortador.project.relations.ActionNature
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationCategory
import org.dortador.project.relations.RelationDates

/** A person fiche: identity, the category, optional details, and a danger zone. */
@Composable
private fun PersonSheet(
    ctx: RelCtx,
    target: RelSheetTarget.Person,
    onClose: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Looked up once per target. A null personId gives a null existing, and so does a null lookup
    // result; the sheet then works as a new-person form and adds rather than saves.
    val existing = remember(target) {
        target.personId?.let { ctx.book.person(it) }
    }
    // The draft starts from the stored data, or from a blank PersonData stamped with today's day.
    // Because it is keyed on target, switching to another person discards unsaved edits.
    val draftState = remember(target) { mutableStateOf(existing?.data ?: PersonData(createdDay = ctx.today)) }
    var draft by draftState
    // The birthday is kept as typed text, reformatted by RelationDates.
    val birthdayState = remember(target) { mutableStateOf(RelationDates.formatBirthdayInput(existing?.data?.birthday ?: "")) }
    var birthdayInput by birthdayState
    val confirmDeleteState = remember(target) { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val birthdayParsed = RelationDates.parseBirthday(birthdayInput)
    // Saving needs a non-blank first or last name and a non-null birthday parse. Whether an empty
    // birthday field may be saved therefore depends on what parseBirthday returns for blank text.
    val valid = (draft.first.isNotBlank() || draft.last.isNotBlank()) && birthdayParsed != null

    fun save() {
        // Before writing, the birthday is replaced by its parsed form and three free-text fields
        // are trimmed; the names and the plan fields are kept as typed. Accompaniment is switched
        // on whenever a plan was written, even with the toggle off. For example, toggle off with
        // plan "marcher" is saved as enabled.
        val final = draft.copy(
            birthday = birthdayParsed ?: "",
            met = draft.met.trim(),
            sharedActivity = draft.sharedActivity.trim(),
            medsLovesAllergies = draft.medsLovesAllergies.trim(),
            accompanyingEnabled = draft.accompanyingEnabled || draft.accompanyingPlan.isNotBlank(),
        )
        // Add versus save is decided by whether a person was found when the sheet opened, not by
        // the draft's content.
        if (existing == null) ctx.book.addPerson(final) else ctx.book.savePerson(final)
        onClose()
    }

    RelSheet(if (existing == null) "Nouvelle personne" else "Modifier la fiche", ctx.compact, onClose) {
        RelField("PRÉNOM", draft.first, { draft = draft.copy(first = it) }, "Son prénom.")
        RelField("NOM", draft.last, { draft = draft.copy(last = it) }, "Son nom de famille.")
        RelSection("CATÉGORIE")
        // Both the row and its radio button set the category, so a tap anywhere on the row selects
        // it.
        RelationCategory.entries.forEach { cat ->
            // One radio row per category.
            Row(
                (Modifier.clickable { draft = draft.copy(category = cat) }.padding(vertical = 2.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = draft.category == cat, onClick = { draft = draft.copy(category = cat) }, colors = RadioButtonDefaults.colors(selectedColor = RelTokens.Accent))
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(cat.label, fontSize = 14.sp, color = RelTokens.Ink, fontWeight = FontWeight.SemiBold)
                    Text(cat.blurb, fontSize = 11.sp, color = RelTokens.InkSoft, lineHeight = 13.sp)
                }
            }
        }
        RelSection("DÉTAILS")
        // Every keystroke is passed through formatBirthdayInput before it is stored. The error
        // state shows only when something was typed and fails to parse, so an empty field is never
        // flagged.
        RelField("DATE DE NAISSANCE", birthdayInput, { birthdayInput = RelationDates.formatBirthdayInput(it) }, "La mémoire vit mieux que le calendrier : « 3 juillet », ou la date complète si possible.", isError = birthdayInput.isNotBlank() && birthdayParsed == null)
        RelField("RENCONTRÉE", draft.met, { draft = draft.copy(met = it) }, "Une phrase suffit : « au basket en juin »")
        RelField("ACTIVITÉ PARTAGÉE", draft.sharedActivity, { draft = draft.copy(sharedActivity = it) }, "L'activité cœur, s'il y en a une.")
        RelField("MÉDOCS, ADORE-ADORE ET ALLERGIES", draft.medsLovesAllergies, { draft = draft.copy(medsLovesAllergies = it) })
        RelSection("ACCOMPAGNEMENT")
        RelToggle("Suivre cette personne", draft.accompanyingEnabled) { draft = draft.copy(accompanyingEnabled = it) }
        Text("Active cette case si tu voudrais que Coup de Pouce suive ces missions substantielles avec toi.", fontSize = 11.sp, color = RelTokens.InkSoft)
        RelField("LE PLAN", draft.accompanyingPlan, { draft = draft.copy(accompanyingPlan = it) }, "L'objectif que vous décidez ENSEMBLE.")
        RelField("PROCHAIN PAS", draft.accompanyingNextStep, { draft = draft.copy(accompanyingNextStep = it) }, "Le prochain pas observable.")
        RelField("BILAN", draft.accompanyingReview, { draft = draft.copy(accompanyingReview = it) }, "Ce qui a été appris et comment continuer.")
        // The button stays disabled until valid holds; it is recomputed on each recomposition from
        // the draft and the birthday text.
        RelSaveButton("Enregistrer", enabled = valid) { save() }
        if (existing != null) {
            RelSection("ZONE DE DANGER", danger = true)
            // Deletion takes two taps. The first tap only sets confirmDelete, and that flag resets
            // whenever the target changes.
            if (confirmDelete) {
                Text("Supprimer cette fiche ET tout son historique ? C'est définitif.", fontSize = 12.sp, color = RelTokens.Rose)
                // The person is removed from the book, then the RelCollab project with the same id
                // is stopped. onDeleted is called instead of onClose, so the caller can react to
                // the record being gone.
                FilledTonalButton(onClick = {
                    ctx.book.deletePerson(existing.id)
                    RelCollab.stopProject(existing.id)
                    onDeleted()
                }, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = RelTokens.Rose, contentColor = Color.White)) {
                    Text("Oui, supprimer tout ce qui l'entoure", fontSize = 14.sp)
                }
            } else {
                TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Supprimer cette fiche", color = RelTokens.Rose, fontSize = 13.sp)
                }
            }
        }
    }
}

/** The action sheet: the action type, its day and note, and the points it brings, or the repair of a misstep. */
@Composable
private fun ActionSheet(ctx: RelCtx, target: RelSheetTarget.Action, onClose: () -> Unit) {
    // If the person no longer exists, the sheet calls onClose during composition and returns
    // without drawing anything.
    val personOf = ctx.book.person(target.personId) ?: run { onClose(); return }
    // The action under repair is found among this person's actions by id. A null repairs value, or
    // no matching id, leaves it null, and the sheet then behaves as a good or bad sheet.
    val repaired = remember(target) {
        target.repairs?.let { rid -> ctx.book.actionsOf(target.personId).firstOrNull { it.id == rid } }
    }
    // A repair sheet offers only Repair. A sheet with target.bad offers the bad types, and any
    // other sheet offers the good types.
    val options = when {
        repaired != null -> listOf(ActionType.Repair)
        target.bad -> ActionType.bad
        else -> ActionType.good
    }
    // A preset key is resolved through ActionType.of and kept only if it belongs to the current
    // options; otherwise the first option is chosen. For example, a bad preset on a good sheet
    // falls back to options.first().
    val typeState = remember(target) { mutableStateOf(target.preset?.let { ActionType.of(it) }?.takeIf { it in options } ?: options.first()) }
    var type by typeState
    val dayState = remember(target) { mutableStateOf(ctx.today) }
    val day by dayState
    val noteState = remember(target) { mutableStateOf("") }
    val fitsState = remember(target) { mutableStateOf(false) }
    val fits by fitsState

    // This is recomputed on every recomposition. The chosen type key and the day text are compared
    // exactly, so changing either one re-checks for an entry already logged that day.
    val existsSameDay = ctx.book.actionsOf(target.personId).any {
        it.data.type == type.key && it.data.day == day
    }
    val already = existsSameDay
    // For good types, points are weight × 1.5 if the fits box is ticked and the type offers it,
    // then × 0.5 if already logged. For example, weight 2, fits and already gives 2 × 1.5 × 0.5 =
    // 1.5. Bad types give minus the weight. A repair gives half the repaired type's weight, so
    // weight 4 gives 2.0.
    val points = when (type.nature) {
        ActionNature.Good -> type.weight * (if (fits && type.offersFitsAdore) 1.5 else 1.0) * (if (already) 0.5 else 1.0)
        ActionNature.Bad -> -type.weight
        ActionNature.Repair -> (repaired?.let { ActionType.of(it.data.type).weight } ?: 0.0) * 0.5
    }

    val title = when {
        repaired != null -> "Réparer : " + ActionType.of(repaired.data.type).label.lowercase()
        // The title uses the first name, or data.name when the first name is blank.
        target.bad -> "Un faux pas avec ${personOf.data.first.ifBlank { personOf.data.name }}"
        else -> "Avec ${personOf.data.first.ifBlank { personOf.data.name }}, j'ai…"
    }
    RelSheet(title, ctx.compact, onClose) {
        // Each option is a card that is highlighted when selected. Bad types show a minus sign and
        // are coloured from the negated weight; the others show a plus sign.
        options.forEach { opt ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (type == opt) RelTokens.Accent.copy(alpha = 0.10f) else Color.Transparent,
                border = BorderStroke(if (type == opt) 1.5.dp else 1.dp, if (type == opt) RelTokens.Accent else RelTokens.PanelBorder),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    (Modifier.clickable { type = opt }.padding(horizontal = 12.dp, vertical = 10.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(opt.emoji, fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(opt.label, fontSize = 14.sp, color = RelTokens.Ink, fontWeight = FontWeight.SemiBold)
                        Text(opt.description, fontSize = 11.sp, color = RelTokens.InkSoft, lineHeight = 13.sp)
                    }
                    Text((if (opt.nature == ActionNature.Bad) "-" else "+") + opt.weight.format1(), fontSize = 12.sp, color = RelTokens.scoreColor(if (opt.nature == ActionNature.Bad) -opt.weight else opt.weight), fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(4.dp))
        }
        // day is a read-only delegate, so the field writes dayState directly, after formatDayInput
        // has reformatted the input.
        RelField("QUAND", day, { dayState.value = RelationDates.formatDayInput(it) }, "Pour un souvenir ancien, écris simplement « 3 juillet ». L'année s'ajoute seule si nécessaire.")
        RelField("NOTE (OPTIONNELLE)", noteState.value, { noteState.value = it }, "Contexte, détail, ce qui s'est passé…")
        // The checkbox appears only for types that offer it. fitsState keeps its value across type
        // changes, but the points and the save both also require offersFitsAdore, so a leftover
        // tick on another type counts for nothing.
        if (type.offersFitsAdore) {
            Surface(shape = RoundedCornerShape(10.dp), color = RelTokens.Accent.copy(alpha = 0.08f), border = BorderStroke(1.dp, RelTokens.Accent.copy(alpha = 0.30f)), modifier = Modifier.fillMaxWidth()) {
                Row(
                    (Modifier.clickable { fitsState.value = !fitsState.value }.padding(10.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = fitsState.value, onCheckedChange = { fitsState.value = it }, colors = CheckboxDefaults.colors(checkedColor = RelTokens.Accent))
                    Column(Modifier.padding(start = 6.dp)) {
                        Text("Entre dans ses Adore-Adore", fontSize = 12.sp, color = RelTokens.Ink, fontWeight = FontWeight.SemiBold)
                        Text("Ça lui plaît, et ça le montre — multiplie par 1,5 ce qu'il en retire.", fontSize = 11.sp, color = RelTokens.InkSoft)
                    }
                }
            }
        }
        // The resulting points.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(RelTokens.PanelBg).border(1.dp, RelTokens.PanelBorder, RoundedCornerShape(10.dp)).padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Points que ça rapporte", fontSize = 12.sp, color = RelTokens.InkSoft)
                Spacer(Modifier.weight(1f))
                // A plus sign is added only when points are above zero, so zero is shown unsigned.
                Text((if (points > 0) "+" else "") + points.format1(), fontSize = 22.sp, color = RelTokens.scoreColor(points), fontWeight = FontWeight.ExtraBold)
            }
            if (already) Text("Tu l'as déjà signalé ce jour-là : compté moitié.", fontSize = 11.sp, color = RelTokens.InkSoft, fontStyle = FontStyle.Italic)
        }
        // Save is always enabled here. A blank day falls back to today just before writing.
        RelSaveButton(if (type == ActionType.Repair) "Réparer" else "Enregistrer", enabled = true) {
            val stamp = day.ifBlank { ctx.today }
            // The repair is recorded through repairBreakage with the repaired action's id, both as
            // the first argument and inside ActionData, and fitsAdore is forced to false.
            if (repaired != null) {
                ctx.book.repairBreakage(
                    repaired.id,
                    ActionData(target.personId, type.key, stamp, note = noteState.value.trim(), repaired = repaired.id, fitsAdore = false),
                )
            } else {
                // fits is shadowed with the offersFitsAdore check applied. countedHalf stores the
                // same-day flag; the computed points value itself is not passed into ActionData.
                val fits = fits && type.offersFitsAdore
                ctx.book.logAction(
                    ActionData(
                        target.personId,
                        type.key,
                        stamp,
                        note = noteState.value.trim(),
                        fitsAdore = fits,
                        countedHalf = already,
                    ),
                )
            }
            onClose()
        }
    }
}
