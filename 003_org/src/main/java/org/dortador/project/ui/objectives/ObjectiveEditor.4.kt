package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens

/** Une ligne de jalon éditable : titre + dates. */
@Composable
private fun MilestoneRowEditor(
    index: Int,
    draft: MilestoneDraft,
    objectiveDeadline: String,
    onChange: (MilestoneDraft) -> Unit,
    onRemove: () -> Unit,
) {
    val titleInvalid = draft.title.isBlank()
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TeddTokens.surface, shape)
            .border(
                1.dp,
                if (titleInvalid && draft.title.isNotEmpty()) {
                    // Reached only for a whitespace-only title. An empty title is also blank but
                    // keeps the neutral border, so a fresh, untouched row is not shown in red.
                    TeddTokens.danger.copy(alpha = 0.40f)
                } else TeddTokens.line,
                shape,
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Ligne 1 : index, titre, supprimer.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(TeddTokens.rXs))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs)),
                contentAlignment = Alignment.Center,
            ) {
                // index is zero-based, so the first row shows "1".
                Text(
                    "${index + 1}",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Box(modifier = Modifier.weight(1f).height(32.dp), contentAlignment = Alignment.CenterStart) {
                // The field shows draft.title, and each edit only emits a copy through onChange.
                // The caller must store that copy back, or typed text never appears.
                BasicTextField(
                    value = draft.title,
                    onValueChange = { v -> onChange(draft.copy(title = v)) },
                    textStyle = TextStyle(
                        color = TeddTokens.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // Shown only when the title is exactly empty. A title of spaces hides
                            // the hint and displays the spaces.
                            if (draft.title.isEmpty()) {
                                Text(
                                    "Titre du jalon…",
                                    color = TeddTokens.inkSoft,
                                    fontSize = 14.sp,
                                )
                            }
                            // Drawn after the hint so the text and cursor sit on top of it.
                            inner()
                        }
                    },
                )
            }
            TeddIconButton(
                onClick = onRemove,
                size = 30.dp,
                icon = { Trash(16.dp) },
            )
        }
        // Ligne 2 : dates.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The start is bounded by the milestone deadline when valid, else by the objective deadline.
            val deadlineTrimmed = draft.deadline.trim()
            // validateDate returning null counts as valid. A blank or invalid milestone deadline
            // falls back to the objective deadline, never to an unparsable string. Trimming
            // applies only to this bound; the draft keeps the raw text.
            TeddDateField(
                label = null,
                value = draft.start,
                onValueChange = { v -> onChange(draft.copy(start = v)) },
                modifier = Modifier.weight(1f),
                placeholder = "Début",
                height = 36.dp,
                maxDate = deadlineTrimmed.takeIf { it.isNotBlank() && validateDate(it) == null }
                    ?: objectiveDeadline,
            )
            // The deadline is bounded by the objective deadline and, when valid, by the start.
            val startTrimmed = draft.start.trim()
            // A blank or invalid start gives a null minDate, so only the objective deadline limits
            // this field.
            TeddDateField(
                label = null,
                value = draft.deadline,
                onValueChange = { v -> onChange(draft.copy(deadline = v)) },
                modifier = Modifier.weight(1f),
                placeholder = "Échéance",
                height = 36.dp,
                maxDate = objectiveDeadline,
                minDate = startTrimmed.takeIf { it.isNotBlank() && validateDate(it) == null },
            )
        }
    }
}
