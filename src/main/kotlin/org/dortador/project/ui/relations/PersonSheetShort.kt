/*
 * Shows a modal form to create or edit one person and writes the result through the context's
 * journal. Form values live in a remembered draft keyed to the opened entry, while the birthday
 * stays as raw text and is parsed again on every recomposition. An unreadable date therefore stays
 * on screen but blocks saving. Deleting an existing person takes two taps. PersonData gathers the
 * default values of such a form.
 */
package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.Opened
import org.dortador.project.relations.RelationDates
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// ═══════════════════════════════════════════════════════════════════════════════
//  FICHE PERSONNE : nouvelle ou existante
// ═══════════════════════════════════════════════════════════════════════════════

@org.dortador.project.ui.shots.Shot(page = "relations", name = "personmodal", title = "Fiche d'une personne (modale)")
@Composable
fun PersonSheet(existing: Opened?, ctx: RelCtx, onClose: () -> Unit, onDeleted: () -> Unit) {
    // Keyed on existing, so opening another person rebuilds the draft instead of keeping edits
    // made to the previous one.
    val draft = remember(existing) { mutableStateOf(PersonFocus.forForm(existing, ctx)) }
    BackHandler { onClose() }
    // An existing birthday is shown in short form, and an absent one as empty text.
    val birthday = remember(existing) { mutableStateOf(existing?.person?.birthday?.let { RelationDates.formatShort(it) } ?: "") }
    // Date illisible : on ne perd jamais le champ, mais on ne l'enregistre pas.
    val parsedBirthday = RelationDates.parseFlexibleLocal(birthday.value).second
    // Returns early when the first name is only whitespace, so nothing is written even if called
    // while the button is disabled.
    fun save() {
        val d = draft.value
        if (d.first.trim().isEmpty()) return
        // Booleans become 1 or 0, an importance of 0 or less is stored as null, and an unparsed
        // birthday falls back to the one already stored. Passing existing?.doc keeps the write
        // tied to the same document.
        val entry = Opened(
            NewPerson(d.first, d.last, d.about, d.role, d.met, d.circle, AFFINITY,
                if (d.confidant) 1 else 0, if (d.published) 1 else 0, if (d.importance > 0) d.importance else null,
                if (parsedBirthday != null) RelationDates.toIsoDate(parsedBirthday) else existing?.person?.birthday, d.rhythmDays,
            ),
            existing?.doc,
        )
        // The third argument tells the journal whether this replaces an existing person or adds a
        // new one; the sheet closes only after the write call returns.
        ctx.journal.writePerson(ctx.project, entry, existing != null)
        onClose()
    }
    // Not keyed, so once armed the delete button stays armed until the sheet leaves composition.
    val confirmDelete = remember { mutableStateOf(false) }
    // Example: first name "Ana" with birthday "abc" parses to null, so valid is false and the
    // warning below appears; an empty birthday keeps the form valid.
    val valid = draft.value.first.isNotBlank() && (birthday.value.isBlank() || parsedBirthday != null)
    // The title uses the person's first name, "Une personne" when that name is empty, or "Nouvelle
    // personne" for a new entry.
    ModalSheet(
        TeddIcons.users,
        existing?.person?.let { Relations.firstName(it).ifEmpty { "Une personne" } } ?: "Nouvelle personne",
        onClose,
        wide = true,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3), verticalAlignment = Alignment.Top) {
            TeddField("Prénom", draft.value.first, { v -> draft.value = draft.value.copy(first = v) }, Modifier.weight(1f))
            TeddField("Nom", draft.value.last, { v -> draft.value = draft.value.copy(last = v) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3), verticalAlignment = Alignment.Top) {
            TeddField("Ce qu'elle est pour moi", draft.value.role, { v -> draft.value = draft.value.copy(role = v) }, Modifier.weight(1f), placeholder = "sœur, mentor, collègue…")
            TeddField(
                "Anniversaire", birthday.value, { v -> birthday.value = v }, Modifier.weight(1f),
                placeholder = "14/03 ou 14/03/1990",
            )
        }
        if (birthday.value.isNotBlank() && parsedBirthday == null) Text(
            "Date illisible : écris le jour puis le mois, par exemple 14/03.",
            color = TeddTokens.danger, style = TeddType.caption,
        )
        // The circle is stored as its raw string and mapped back through Circle.of for the current
        // selection.
        Choice("Cercle", Circle.entries, Circle.of(draft.value.circle), { it.emoji }) { v -> draft.value = draft.value.copy(circle = v.raw) }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Label("À quel point elle compte")
            Stars(draft.value.importance, 22.dp) { v -> draft.value = draft.value.copy(importance = v) }
        }
        // A null choice is stored as 0, which the caption below treats as having no rhythm.
        Choice(
            "Rythme souhaité", RelationDates.RHYTHMS, draft.value.rhythmDays, RelationDates::rhythmLabel,
        ) { v -> draft.value = draft.value.copy(rhythmDays = v ?: 0) }
        Text(
            if (draft.value.rhythmDays == 0) "Sans rythme, le silence ne fait pas baisser la note."
            else "Passé ce délai sans contact, la note s'érode : 1 point, puis 2, puis 3 par période manquée.",
            color = TeddTokens.inkMuted, style = TeddType.caption,
        )
        TeddField("Comment on s'est rencontrés", draft.value.met, { v -> draft.value = draft.value.copy(met = v) }, Modifier.fillMaxWidth())
        RelArea("Description", draft.value.about, { v -> draft.value = draft.value.copy(about = v) }, hint = "Qui elle est, ce qui la caractérise.")
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.CenterVertically) {
            // Only existing people can be deleted. The first tap arms the button and switches it
            // to the danger style; the second deletes, calls onDeleted, then closes.
            if (existing != null) TeddButton(
                if (confirmDelete.value) "Supprimer la fiche et son journal" else "Supprimer",
                {
                    if (!confirmDelete.value) confirmDelete.value = true
                    else {
                        ctx.journal.deletePerson(ctx.project, existing)
                        onDeleted()
                        onClose()
                    }
                },
                kind = if (confirmDelete.value) TeddButtonKind.Danger else TeddButtonKind.Ghost,
                icon = "trash",
            )
            // The weighted empty box pushes the save button to the right edge.
            Box(Modifier.weight(1f))
            TeddButton(
                if (existing == null) "Ajouter" else "Enregistrer", { save() },
                kind = TeddButtonKind.Primary, enabled = valid,
            )
        }
    }
}

/**
 * Defaults describe a blank person: circle FRIEND, importance 3, no rhythm, no birthday, and
 * confidant and published off.
 */
data class PersonData(
    val first: String = "", val last: String = "", val about: String = "",
    val role: String = "", val met: String = "",
    val circle: String = Circle.FRIEND.raw,
    val importance: Int = 3,
    val rhythmDays: Int = 0,
    val birthday: String? = null, val confidant: Boolean = false, val published: Boolean = false,
)
