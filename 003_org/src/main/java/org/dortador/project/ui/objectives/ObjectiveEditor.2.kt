package org.dortador.project.ui.objectives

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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddTokens

// --- Milestones --------------------------------------------------------

@Composable
private fun MilestonesEditor(
    drafts: List<MilestoneDraft>,
    onChange: (List<MilestoneDraft>) -> Unit,
    objectiveDeadline: String,
) {
    // Holds no state of its own. Every edit hands a whole new list to onChange, and the caller
    // must pass it back as drafts or the change is not shown.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the leftover width, which pushes the count and the button to the
            // right edge.
            Text(
                text = "ÉTAPES",
                modifier = Modifier.weight(1f),
                color = TeddTokens.inkMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
            )
            Text(
                "(${drafts.size})",
                modifier = Modifier.padding(end = 8.dp),
                color = TeddTokens.inkMuted,
                fontSize = 11.sp,
            )
            // drafts + … builds a new list with one blank draft at the end, so the list the caller
            // holds is not changed.
            TeddButton(
                "Ajouter",
                onClick = {
                    onChange(
                        drafts + MilestoneDraft(null, "", ""),
                    )
                },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
            ) {
                Text("+")
            }
        }
        // With no milestones, a hint is shown instead of the rows.
        if (drafts.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Découpe ton objectif en étapes : une étape = une preuve mesurable, faite de micro-tâches.",
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callbacks capture this row's idx. Removing by position rather than by value
                // means only this row goes, even if another draft is equal to it.
                drafts.forEachIndexed { idx, draft ->
                    MilestoneRowEditor(
                        index = idx,
                        draft = draft,
                        objectiveDeadline = objectiveDeadline,
                        onChange = { updated ->
                            // Replace the edited milestone in place
                            onChange(drafts.toMutableList().also { it[idx] = updated })
                        },
                        onRemove = { onChange(drafts.filterIndexed { index, _ -> index != idx }) },
                    )
                }
            }
        }
    }
}
