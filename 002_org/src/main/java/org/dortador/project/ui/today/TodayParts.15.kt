package org.dortador.project.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.valriza.db.Task
import org.dortador.project.ui.TeddTokens

/**
 * Branches are checked in order and the first substring match wins, so a kind containing both
 * "Socratic" and "Somatic" gets the Socratic title.
 */
private fun reactionTitle(kind: String): String = when {
    kind.contains("Socratic", ignoreCase = true) -> "Tuteur socratique"
    kind.contains("Somatic", ignoreCase = true) -> "Pleine conscience"
    kind.contains("Coherence", ignoreCase = true) -> "Cohérence"
    kind.contains("Compassion", ignoreCase = true) || kind.contains("Growth", ignoreCase = true) -> "Sans pénalité"
    kind.contains("Explanation", ignoreCase = true) -> "Auto-explication"
    else -> "Noyau"
}

/**
 * Only three kinds get their own icon; Compassion, Growth and Explanation kinds fall through to
 * "bell".
 */
private fun reactionIcon(kind: String): String = when {
    kind.contains("Socratic", ignoreCase = true) -> "spark"
    kind.contains("Somatic", ignoreCase = true) -> "heart"
    kind.contains("Coherence", ignoreCase = true) -> "wallet"
    else -> "bell"
}

@Composable
fun TasksCard(tasks: List<Task>, onToggle: (Task) -> Unit, onOpenPool: () -> Unit) {
    HomeCard(
        label = "Aujourd'hui",
        icon = "check",
        accent = TeddTokens.peach,
        count = tasks.size.toString(),
        cta = { GhostLink("Pool focus →", onOpenPool) },
    ) {
        // The header count still shows "0" here.
        if (tasks.isEmpty()) {
            EmptyMini("check", "Tout est validé pour aujourd'hui.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                tasks.forEach { t ->
                    val toggle = remember(onToggle, t) { { onToggle(t) } }
                    HomeTaskRow(t, toggle)
                }
            }
        }
    }
}
