package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import com.valriza.db.Objective
import com.valriza.db.Skill
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.ChipSize
import org.dortador.project.ui.ChipTone
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddRing
import org.dortador.project.ui.TeddTokens

/**
 * Compact row for one objective: progress ring, category chip, title and deadline; when
 * expanded, the detail block and the edit and delete actions.
 */
@Composable
fun ObjectivesCompactRow(
    objective: Objective,
    category: Category?,
    expanded: Boolean,
    repos: TeddRepositories,
    onToggleExpand: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleTask: (Task) -> Unit,
    onSendToPomodoro: (Task) -> Unit,
    skill: Skill? = null,
    onOpenSkill: ((skillSlug: String) -> Unit)? = null,
) {
    // runCatching turns any failure from parsing the category's color string into null, so a
    // malformed value yields default colors instead of an exception. The result is also null when
    // there is no category.
    val categoryColor = category?.let { runCatching { Color(parseHexPh(it.color)) }.getOrNull() }

    // The clip comes before the background and border so that children with square corners, such
    // as the sunken expanded block, are cut to the rounded outline instead of drawing past it.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rMd))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd)),
    ) {
        // ── Row header (always visible, clickable to toggle expand) ─────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onToggleExpand() }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mini progress ring.
            TeddRing(
                percent = objective.progress.toInt().coerceIn(0, 100),
                diameter = 46.dp,
                stroke = 4.dp,
                color = categoryColor,
                centerContent = "%",
            )
            // Title + category chip + deadline.
            Column(modifier = Modifier.weight(1f)) {
                // The chip and its 3.dp spacer appear only together. Without a category the title
                // moves up to the top of the column.
                if (category != null) {
                    TeddChip(
                        label = category.name,
                        color = categoryColor,
                        tone = ChipTone.Soft,
                        size = ChipSize.Sm,
                        leading = {
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(categoryColor ?: TeddTokens.inkMuted),
                            )
                        },
                    )
                    Spacer(Modifier.height(3.dp))
                }
                Text(
                    text = objective.title,
                    color = TeddTokens.ink,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                // A null or blank deadline hides both the spacer and the date text, so the title
                // is not followed by an empty gap.
                if (!objective.deadline.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    // formatShort can return null, and then an empty string is shown.
                    Text(
                        text = TeddDates.formatShort(objective.deadline, true) ?: "",
                        color = TeddTokens.inkMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            // Chevron rotating with expand state.
            Box(
                modifier = Modifier.size(24.dp).rotate(if (expanded) 90f else 0f),
                contentAlignment = Alignment.Center,
            ) {
                // The parent Box turns this icon 90° when expanded and leaves it at 0° when
                // collapsed.
                TeddIcon("chevron", size = 14.dp, color = TeddTokens.inkMuted)
            }
        }

        // ── Expandable body ─────────────────────────────────────────────────
        if (expanded) {
            // This square 1.dp border draws divider lines above and below the detail block. The
            // parent's clip rounds off its outer edges.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TeddTokens.surfaceSunken)
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                    .padding(12.dp),
            ) {
                // skill and onOpenSkill are passed through unchanged, and both default to null at
                // this row's call sites.
                ObjectiveExpandedBlock(
                    objective = objective,
                    repos = repos,
                    onToggleTask = onToggleTask,
                    onSendToPomodoro = onSendToPomodoro,
                    skill = skill,
                    onOpenSkill = onOpenSkill,
                )
            }
            // Edit and delete actions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This weighted spacer takes up the free width, so the edit and delete actions sit
                // at the right end.
                Spacer(Modifier.weight(1f))
                // Each action remembers its own interaction source with indication set to null, so
                // pressing it shows no visual feedback. These sources are remembered only while
                // the row is expanded.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onEdit() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TeddIcon(name = "edit", size = 13.dp, color = TeddTokens.limeStrong)
                        Text("Modifier", color = TeddTokens.limeStrong, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(TeddTokens.rSm))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDelete() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TeddIcon(name = "trash", size = 13.dp, color = TeddTokens.danger)
                        Text("Supprimer", color = TeddTokens.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
