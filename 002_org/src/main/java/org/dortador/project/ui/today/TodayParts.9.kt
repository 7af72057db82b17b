package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Task

import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Draws one row for a task on the home screen: a toggle, the title,
// its source and estimate, and its due date.
@Composable
private fun HomeTaskRow(task: Task, onToggle: () -> Unit) {
    val src = task.source()
    val srcColor = src.color
    // Only the exact status "done" counts as done; any other value draws an open checkbox.
    val done = task.status == "done"
    val days = daysLeft(task.due_date)
    // Due colour by days left: overdue (below zero) is danger, zero to two is warning, and three
    // or more, or a null from daysLeft, stays muted. For example, -1 gives danger, 2 gives warning
    // and 3 gives muted.
    val dueColor = when {
        days == null -> TeddTokens.inkMuted
        days < 0 -> TeddTokens.danger
        days <= 2 -> TeddTokens.warning
        else -> TeddTokens.inkMuted
    }
    // Remembered so the same source survives recomposition; it is passed with a null indication,
    // so tapping the checkbox shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Checkbox — gradient fill + check glyph when done, outline otherwise
        Box(
            Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(TeddTokens.rXs))
                .then(
                    if (done) Modifier.background(
                        TeddTokens.signatureGradient,
                        RoundedCornerShape(TeddTokens.rXs),
                    )
                    else Modifier.border(
                        1.5.dp, TeddTokens.inkSubtle, RoundedCornerShape(TeddTokens.rXs),
                    )
                )
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            if (done) TeddIcon("check", size = 11.dp, tint = TeddTokens.onAction, strokeWidth = 3.dp)
        }
        // Title + source pill + estimate
        Column(Modifier.weight(1f)) {
            // The column takes whatever width the checkbox and due date leave, so a long title is
            // cut to one line with an ellipsis rather than pushing the date off.
            Text(
                task.title,
                color = if (done) TeddTokens.inkMuted else TeddTokens.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(srcColor.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                ) {
                    Text(src.label, color = srcColor, fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
                }
                // No estimate text when estimated_minutes is null; 25 shows as "25 min".
                task.estimated_minutes?.let {
                    Text("$it min", color = TeddTokens.inkMuted, fontSize = 10.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Due at tail
        if (!task.due_date.isNullOrBlank()) {
            Text(fmtDueShort(task.due_date), color = dueColor, fontSize = 11.sp,
                fontWeight = FontWeight.Medium)
        }
    }
}
