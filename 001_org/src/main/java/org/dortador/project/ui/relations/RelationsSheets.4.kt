package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.dortador.project.relations.Circle
import org.dortador.project.relations.Opened
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationDates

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
        // Keyed on both so each pill keeps the same click lambda across recompositions, rebuilt
        // only when the callback or option changes.
        val pick = remember(onPick, o) { { onPick(o) } }
        RelPill(text(o), o == selected, onClick = pick)
    }
}

/* ---- field updates (immutable copy of the edited person) ---- */
private fun setFirstName(draft: MutableState<PersonData>, v: String) {
    // Assigning a fresh copy, rather than mutating, is what lets Compose observe the change.
    draft.value = draft.value.copy(first = v)
}

private fun setLastName(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(last = v)
}

private fun setRole(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(role = v)
}

/**
 * Raw text; it is parsed only when saving.
 */
private fun setBirthday(birthday: MutableState<String>, v: String) {
    birthday.value = v
}

private fun Circle.label(): String = this.label

private fun setCircle(draft: MutableState<PersonData>, c: Circle) {
    // Only the circle's key is stored on the person.
    draft.value = draft.value.copy(key = c.key)
}

private fun setRhythm(draft: MutableState<PersonData>, v: Int) {
    draft.value = draft.value.copy(rhythm = v)
}

private fun Int.rhythmText(): String =
    RelationDates.rhythmLabel(this).replaceFirstChar { it.uppercase() }

private fun setContact(draft: MutableState<PersonData>, v: Int) {
    draft.value = draft.value.copy(contact = v)
}

private fun setMet(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(met = v)
}

private fun setAbout(draft: MutableState<PersonData>, v: String) {
    draft.value = draft.value.copy(about = v)
}

/** First tap arms the confirmation, the second deletes the person and closes the sheet. */
private fun confirmDeleteClick(ctx: RelCtx, existing: Opened, onDeleted: () -> Unit, onClose: () -> Unit, confirmDelete: MutableState<Boolean>) {
    if (!confirmDelete.value) {
        confirmDelete.value = true
        return
    }
    // Deletes every id that the book returns for this person, not only existing.id.
    ctx.model.delete(ctx.book.idsWith(existing.id))
    onDeleted()
    onClose()
}

private fun savePerson(existing: Opened?, draft: MutableState<PersonData>, parsedBirthday: String?, ctx: RelCtx, onClose: () -> Unit) {
    val clean = draft.value.copy(
        first = draft.value.first.trim(),
        last = draft.value.last.trim(),
        role = draft.value.role.trim(),
        about = draft.value.about.trim(),
        met = draft.value.met.trim(),
        // A birthday that could not be parsed is stored as empty.
        birthday = parsedBirthday ?: "",
    )
    // Only a new person (existing == null) is opened with the id the save reports; an edit passes
    // its own id and stays put.
    ctx.model.save(ctx.vault, clean, existing?.id) { id ->
        if (existing == null) ctx.openPerson(id)
    }
    onClose()
}
