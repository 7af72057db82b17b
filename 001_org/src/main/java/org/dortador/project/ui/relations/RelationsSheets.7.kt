package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.ActionNature
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.Opened
import org.dortador.project.relations.PersonData
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Content of the action sheet: type choice, day row, note and save button.
@Composable
private fun ColumnScope.ActionSheetContent(
    points: Double,
    options: List<ActionType>,
    typeState: MutableState<ActionType>,
    person: Opened,
    fitsState: MutableState<Boolean>,
    dayState: MutableState<String>,
    noteState: MutableState<String>,
    ctx: RelCtx,
    target: RelSheetTarget.Action,
    repaired: Opened?,
    repeat: Boolean,
    onClose: () -> Unit,
) {
    // With a single option there is no choice to show, and typeState keeps its current value.
    if (options.size > 1) {
        Choice("Quoi", options, actionSheetType(typeState), { actionSheetLabelOf(it) }, { actionSheetOnTypeChange(typeState, it) })
    }

    // Le jour, avec « Aujourd'hui » comme raccourci.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label("Quand")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2)) {
            // There is no lower bound, so the day can go back indefinitely.
            TeddIconButton(onClick = { setActionSheetDay(dayState, TeddDates.addDays(actionSheetDay(dayState), -1)) }, icon = TeddIcon.Back)  // reculer d'un jour
            val isToday = actionSheetDay(dayState) == ctx.today
            // The label reads "Aujourd'hui" or "Hier" for today and yesterday. Other days use the
            // short format, which includes the year only when the first four characters differ
            // from today's. If formatting returns null, the raw day string is shown.
            val dayLabel = actionSheetDay(dayState).let { d ->
                when (d) { ctx.today -> "Aujourd'hui"; TeddDates.addDays(ctx.today, -1) -> "Hier"; else -> TeddDates.formatShort(d, d.take(4) != ctx.today.take(4)) ?: d }
            }
            Text(dayLabel, modifier = Modifier.padding(horizontal = TeddSpace.S2), color = TeddTokens.ink, style = TeddType.bodyStrong)
            // The forward button only appears while the day is before today, so the day can never
            // move past today. This is a plain string comparison, so it relies on day strings
            // sorting as text in date order.
            if (actionSheetDay(dayState) < ctx.today) TeddIconButton(onClick = { setActionSheetDay(dayState, TeddDates.addDays(actionSheetDay(dayState), 1)) }, icon = TeddIcon.Right)  // avancer d'un jour
            Box(Modifier.weight(1f))
            if (!isToday) {
                RelPill(label = "Aujourd'hui", onClick = { actionSheetResetDay(ctx, dayState) })
            }
        }
    }

    // Un geste qui touche juste ce qu'elle aime : +50 %.
    if (actionSheetType(typeState).nature == ActionNature.Good) {
        RelPill(
            label = "Ça touche ce qu'elle aime  ×1,5",
            active = actionSheetFits(fitsState),
            iconToken = "heart",
            iconTint = TeddTokens.success,
            onClick = { setActionSheetFits(fitsState, !actionSheetFits(fitsState)) },
        )
        // The cast throws if person.data is not PersonData, so Good actions require it.
        val likes = (person.data as PersonData).likes
        if (likes.isNotEmpty()) {
            Text("Elle aime : " + likes.joinToString(", "), color = TeddTokens.inkMuted, style = TeddType.caption)
        }
    }

    RelArea("Une phrase", actionSheetNote(noteState), { noteState.value = it },
        hint = when (actionSheetType(typeState).nature) {
            ActionNature.Bad -> "Ce qui s'est passé, ce qu'il faudra réparer."
            ActionNature.Repair -> "Ce que j'ai fait pour réparer."
            ActionNature.Good -> "Ce qui s'est dit, ce que j'ai appris, ce que j'ai promis."
        }, minHeight = 72.dp)

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Column(modifier = Modifier.weight(1f)) {
            // Zero counts as a gain and is coloured as success; only negative points use danger.
            Text(RelationScore.signed(points) + " sur la note", color = if (points < 0) TeddTokens.danger else TeddTokens.success, style = TeddType.bodyStrong)
            // Here repeat only adds this caption. points arrives already computed.
            if (repeat && actionSheetType(typeState).nature == ActionNature.Good) {
                Text("Déjà enregistrée ce jour-là : elle compte pour moitié.", color = TeddTokens.inkMuted, style = TeddType.caption)
            }
        }
        TeddButton("Enregistrer", onClick = { actionSheetSave(ctx, target, repaired, onClose, typeState, dayState, noteState, fitsState) }, kind = TeddButtonKind.Primary)
    }
}
