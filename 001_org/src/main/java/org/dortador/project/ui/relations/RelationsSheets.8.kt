package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.AnswerData
import org.dortador.project.relations.Opened
import org.dortador.project.relations.PersonData
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Le contenu du tiroir de réponse. */
@Composable
private fun ColumnScope.answerSheetBody(
    own: Boolean,
    question: MutableState<String>,
    answer: MutableState<String>,
    existing: Opened?,
    ctx: RelCtx,
    close: () -> Unit,
    target: RelSheetTarget.Answer,
    key: String,
) {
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
    // The point note shows only when creating, not when editing an existing answer.
    if (existing == null) {
        Text(
            "Apprendre quelque chose sur elle ajoute 1 point à la note.",
            color = TeddTokens.inkMuted,
            style = TeddType.caption,
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Delete appears only for an existing entry and closes the sheet afterwards.
        if (existing != null) {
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
        // The weighted spacer pushes Save to the row's end.
        Box(Modifier.weight(1f))
        // Editing keeps the answer's original day, so it does not move to today; only a new answer
        // takes ctx.today. The cast assumes an existing entry's data is AnswerData.
        TeddButton(
            "Enregistrer",
            onClick = {
                ctx.model.save(
                    ctx.vault,
                    AnswerData(target.personId, key, answer.value.trim(), (existing?.data as AnswerData?)?.day ?: ctx.today),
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
private fun linkSheetPersonName(f: Opened): String = (f.data as PersonData).name

/** Retient la fiche choisie comme autre personne du lien. */
private fun linkSheetPick(other: MutableState<String>, f: Opened) {
    // Stores the entry id, not the displayed name.
    other.value = f.id
}
