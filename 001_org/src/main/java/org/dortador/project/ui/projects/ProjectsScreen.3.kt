package org.dortador.project.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Compact progress block for one project.
// It draws the objectives line, the task progress counts and a thin bar filled by the share of done tasks.
@Composable
private fun ProjectsCompactProgress(
    project: Project,
    statuses: List<ProjectStatus>,
    tasks: List<Task>
) {
    // Done means the task's status is flagged terminal (is_terminal stored as 1L). The set is
    // rebuilt only when the statuses list changes, not on every recomposition.
    val terminalIds = remember(statuses) {
        statuses.filter { it.is_terminal == 1L }.map { it.id }.toSet()
    }
    val doneCount = tasks.count { it.status_id in terminalIds }
    // Guards against dividing by zero. With 3 of 4 tasks done this gives 0.75, shown below as "3/4
    // · 75%".
    val progress = if (tasks.isNotEmpty()) doneCount.toFloat() / tasks.size else 0f
    // Falls back to the theme accent when the project color cannot be parsed
    val projColor = runCatching { Color(parseHexProjPhone(project.color)) }
        .getOrElse { TeddTokens.limeStrong }
    val objectives = project.objectives?.takeIf { it.isNotBlank() }

    // Draws nothing when there are neither objectives nor tasks. Blank objectives count as absent.
    if (objectives == null && tasks.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (objectives != null) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TeddIcon(name = "target", size = 13.dp, tint = projColor, strokeWidth = 2.dp)
                Text(objectives, color = TeddTokens.inkMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
        if (tasks.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Progression",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // toInt truncates, so 2 of 3 done shows 66%, not 67%.
                Text(
                    "$doneCount/${tasks.size} · ${(progress * 100).toInt()}%",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Clipping the track keeps the fill's ends inside its rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(TeddTokens.rFull))
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
            ) {
                // Width is the done fraction of the track, so 0.75 fills three quarters and zero
                // progress leaves the fill with no width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(TeddTokens.rFull))
                        .background(projColor, RoundedCornerShape(TeddTokens.rFull))
                )
            }
        }
    }
}
