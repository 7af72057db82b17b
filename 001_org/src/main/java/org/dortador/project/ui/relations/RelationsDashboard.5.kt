package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.Circle
import org.dortador.project.relations.PersonView
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationDates
import org.dortador.project.relations.RelationScore
import org.dortador.project.relations.TensionKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddClickable

@Composable
private fun PersonCard(ctx: RelCtx, v: PersonView, modifier: Modifier = Modifier) {
    val circle = Circle.of(v.data.circle)
    TeddCard(
        modifier.fillMaxWidth().teddClickable(remember(ctx, v) { { ctx.openPerson(v.id) } }),
        padding = PaddingValues(TeddSpace.s4),
    ) {
        Text(
            v.data.name,
            modifier = Modifier.testTag("person.card.${v.id}"),
            color = TeddTokens.ink,
            style = TeddType.titleSmall,
        )
        Spacer(Modifier.height(6.dp))
        // The tension line and its spacer appear only when a tension exists, so there is no gap
        // otherwise.
        v.tension?.let {
            Text(
                "${TensionKind.label(it.kind)} · depuis ${RelationDates.ago(it.sinceDay)}",
                color = TeddTokens.laterite,
                style = TeddType.label,
            )
            Spacer(Modifier.height(6.dp))
        }
        val score = v.score
        // Recent action wins over the contact wording. It needs both actionDays within the recent
        // window and at least one action, so a zero count falls through to the silence wording.
        if (score.actionDays <= Constants.RECENT_ACTION_WINDOW_DAYS && score.actionCount > 0) {
            Text(
                "Tu es passé à l'acte il y a ${RelationDates.durationLabel(score.silenceDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        } else if (score.silenceDays == 0){
            Text(
                "Tu l'as contacté il y a ${RelationDates.durationLabel(score.silenceDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        } else {
            Text(
                "Tu ne l'as pas contacté depuis ${RelationDates.durationLabel(score.silenceDays)}",
                color = TeddTokens.inkSoft,
                style = TeddType.bodySmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        Spacer(Modifier.height(6.dp))
        ScoreBar(true, score.score, circle)
        Spacer(Modifier.height(6.dp))
        Text("→ ${score.tier.label}", color = TeddTokens.inkSoft, style = TeddType.label)
    }
}

@Composable
private fun ColumnScope.contactsBlock(board: RelationBoard, ctx: RelCtx) {
    // Only the first five entries are shown, in the board's order.
    board.toContact.take(5).forEach { v ->
        PersonRow(
            ctx,
            v,
            "${RelationDates.ago(v.score.silenceDays)} · ${RelationDates.rhythmLabel(v.data.rhythmDays)}",
        ) {
            // The erosion label appears only for positive erosion.
            if (v.score.currentErosion > 0.0) {
                Text(
                    "−${RelationScore.format(v.score.currentErosion)}",
                    color = TeddTokens.danger,
                    style = TeddType.label,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.birthdaysBlock(board: RelationBoard, ctx: RelCtx) {
    board.birthdays.take(5).forEach { v ->
        val turning = RelationDates.turning(v.data.birthday, ctx.today)
        PersonRow(
            ctx,
            v,
            listOfNotNull(
                RelationDates.formatBirthday(v.data.birthday),
                turning?.let { "$it ans" },
                v.data.likes.take(2).joinToString(", ").ifEmpty { null }?.let { "aime : $it" },
            ).joinToString(" · "),
        ) {
            // Zero days reads "Aujourd'hui". Anything within seven days, today included, is drawn
            // in laterite.
            Text(
                if (v.birthdayIn == 0) "Aujourd'hui" else "J−${v.birthdayIn}",
                color = if (v.birthdayIn!! <= 7) TeddTokens.laterite else TeddTokens.inkMuted,
                style = TeddType.label,
            )
        }
    }
}

@Composable
private fun ColumnScope.risingBlock(board: RelationBoard, ctx: RelCtx) {
    // Unlike the contact and birthday blocks, every entry is listed with no cap.
    board.rising.forEach { v ->
        PersonRow(ctx, v, sub = v.score.tier.label) { TrendText(v.score.trend) }
    }
}

@Composable
private fun ColumnScope.coolingBlock(board: RelationBoard, ctx: RelCtx) {
    board.cooling.forEach { v ->
        PersonRow(ctx, v, sub = v.score.tier.label) { TrendText(v.score.trend) }
    }
}
