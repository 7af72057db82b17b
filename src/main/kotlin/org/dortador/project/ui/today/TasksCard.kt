/*
 * Shows today's tasks as a home card whose header carries the task count and a "Pool" link. The
 * body shows either a placeholder or one clickable row per task. Taps go back to the caller
 * through the two callbacks, so the composable keeps no task state of its own.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Task

import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

@Composable
fun TasksCard(
    tasks: List<Task>,
    onToggle: (Task) -> Unit,
    onOpenPool: () -> Unit,
) {
    // The count is the whole list's size with no filtering, so three tasks give "3".
    val active = tasks.size
    HomeCard(
        "À faire aujourd'hui",
        "check",
        TeddTokens.limeStrong,
        active.toString(),
        {
            // The extra slot holds a link that only calls onOpenPool.
            GhostLink("Pool", onOpenPool)
        },
    ) {
        // An empty list shows the placeholder message instead of an empty column.
        if (tasks.isEmpty()) {
            EmptyMini(
                "check",
                "à faire en un clic — ajoute ta première tâche",
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every row is drawn with done = false whatever the task holds, and tapping it
                // passes that same Task to onToggle.
                tasks.forEach { t ->
                    TaskRow(t.name, done = false) { onToggle(t) }
                }
            }
        }
    }
}
