package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.dortador.project.relations.ActionType
import org.dortador.project.relations.RelationBoard
import org.dortador.project.relations.RelationScore
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Dashboard sections: neglected people, circle bars, knowledge and open faults.

@Composable
private fun ColumnScope.neglectedRows(board: RelationBoard, ctx: RelCtx) {
    board.neglected.forEach { v ->
        PersonRow(
            ctx, v,
            sub = "note ${RelationScore.format(v.score.note)} · ${v.score.tier.label}",
            stars = true,
            trailing = { TrendText(v.score.trend) },
        )
    }
}

// ── cercles – comparaison lisible ────────────────────────────────

@Composable
private fun ColumnScope.circleBars(board: RelationBoard) {
    // Precondition: circles must not be empty, or maxOf throws. Flooring the top at 1.0 means
    // small averages are not stretched to full width. For example, averages 0.4 and 0.2 draw at
    // 0.4 and 0.2 rather than 1.0 and 0.5.
    val top = board.circles.maxOf { it.average }.coerceAtLeast(1.0)
    board.circles.forEach { c ->
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3), verticalAlignment = Alignment.CenterVertically) {
            // The fixed width and single line keep every meter starting at the same x across rows.
            Text(
                c.circle.label, color = TeddTokens.ink, style = TeddType.label,
                maxLines = 1,
                modifier = Modifier.width(72.dp),
            )
            // Each bar is scaled against the highest circle, so averages 6 and 3 fill 1.0 and 0.5
            // of the meter.
            Meter((c.average / top).toFloat(), c.circle.color, Modifier.weight(1f))
            // chiffre + effectif
            Text(
                "${RelationScore.format(c.average)} · ${c.count}",
                color = TeddTokens.inkMuted, style = TeddType.monoSm,
                textAlign = TextAlign.End, modifier = Modifier.width(64.dp),
            )
        }
    }
}

// ── à apprendre ──────────────────────────────────────────────────

@Composable
private fun ColumnScope.knowledgeRows(board: RelationBoard, ctx: RelCtx) {
    board.toKnow.forEach { v ->
        PersonRow(
            ctx, v,
            sub = "${v.knowledge.known} sur ${v.knowledge.total} questions",
            trailing = { Meter(v.knowledge.ratio, TeddTokens.modGoals, Modifier.width(56.dp)) },
        )
    }
}

// ── fautes non réparées – libellé d’action, jamais « faute » seule ─

@Composable
private fun ColumnScope.faultRows(board: RelationBoard, ctx: RelCtx) {
    board.faults.forEach { f ->
        val type = ActionType.of(f.entry.action.data.type)
        // Repairing opens the sheet on this specific action, not just on the person.
        PersonRow(
            ctx, f.view,
            sub = "${type.label} · ${TeddDates.formatRelative(f.entry.action.data.day, ctx.today)}",
            trailing = {
                RelPill("Réparer") { ctx.show(RelSheetTarget.Action(f.view.id, actionId = f.entry.action.id)) }
            },
        )
    }
}
