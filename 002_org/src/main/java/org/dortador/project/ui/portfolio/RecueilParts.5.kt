package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valriza.db.Competence_criterion
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.export.PortfolioDocumentBuilder
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Card row for a single competence criterion: grip handle, label and description,
// edit/delete buttons, level picker and evaluation summary.
@Composable
private fun CriterionRow(
    crit: Competence_criterion,
    model: PortfolioModel,
    compact: Boolean,
    handle: Modifier,
) {
    val level = CompetenceLevel.of(crit.level)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = TeddSpace.s2)
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd))
            .padding(horizontal = TeddSpace.s3, vertical = TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
        ) {
            // The caller's modifier goes only on the grip box, so any gesture it carries reacts to
            // the handle rather than the whole card.
            Box(modifier = handle) {
                TeddIcon(name = "grip", size = 14.dp, color = TeddTokens.inkSubtle)
            }
            // Weight 1 lets the text take the remaining width and keeps both buttons at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(crit.label, style = TeddType.bodyStrong, color = TeddTokens.ink)
                // A blank description is skipped so no empty caption line is drawn.
                crit.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = TeddType.caption, color = TeddTokens.inkMuted)
                }
            }
            TeddIconButton(
                onClick = { model.editor = PortfolioEditor.Criterion(crit, crit.competence_id) },
                size = 28.dp,
            ) {
                TeddIcon(name = "pencil", size = 13.dp, color = TeddTokens.inkMuted)
            }
            // Deletion is not done here; the criterion is only set as the pending target for
            // confirmation.
            TeddIconButton(
                onClick = { model.confirmDelete = DeleteTarget.Criterion(crit) },
                size = 28.dp,
            ) {
                TeddIcon(name = "trash", size = 13.dp, color = TeddTokens.danger)
            }
        }
        LevelPicker(
            value = level,
            onSelect = { model.setCriterionLevel(crit, it) },
            modifier = Modifier.fillMaxWidth(),
            compact = compact,
        )
        // Evaluation date and feedback note, shown when at least one is present.
        val evaluated = crit.evaluated_at
            ?.let { PortfolioDocumentBuilder.isoFromMillis(it) }
            ?.let { "évalué le " + (TeddDates.formatShort(it, true) ?: it) }
        // A blank note counts as absent, so whitespace alone never shows the summary line.
        val note = crit.evaluation_note?.takeIf { it.isNotBlank() }
        if (evaluated != null || note != null) {
            // listOfNotNull drops a missing part, so a single part shows without a stray " · "
            // separator. If TeddDates.formatShort gives null, the ISO string from isoFromMillis is
            // shown as is.
            Text(
                text = listOfNotNull(evaluated, note).joinToString(" · "),
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
