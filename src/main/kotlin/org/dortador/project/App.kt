/*
 * Renders a two-pane Compose screen: a sidebar listing objectives and a detail pane showing the
 * chosen objective's milestones and their tasks. Every list comes from a repository Flow read
 * through collectAsState, so the screen only ever shows what those flows emit. The chosen
 * objective is kept as a bare id in local state and resolved against the current list on each
 * recomposition. Ticking a task launches a repository write in the detail pane's coroutine scope
 * and changes no local state, so the checkbox only updates once the task flow emits again.
 */
package org.dortador.project

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Task
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories

/**
 * App Compose : sidebar des objectifs (gauche) + détail de l'objectif
 * sélectionné (droite). Aucun objectif → message vide.
 */
@Composable
fun App(repos: TeddRepositories) {
    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFFAFAF7)) {
            // Starts as an empty list until the flow first emits, so the sidebar briefly shows its
            // empty-list message.
            val objectives by repos.objectives.observeAll().collectAsState(emptyList())
            // Only the id is stored, and it starts as null; remember keeps it across
            // recompositions.
            var selectedId by remember { mutableStateOf<String?>(null) }
            // A null id, or one no longer in the list, falls back to the first objective without
            // resetting selectedId. For example, with the list [A, B] and a null id, A is shown
            // and highlighted.
            val selected = objectives.firstOrNull { it.id == selectedId } ?: objectives.firstOrNull()
            Row(modifier = Modifier.fillMaxSize()) {
                // The resolved selected?.id is passed rather than selectedId, so the highlight
                // follows the fallback.
                ObjectivesSidebar(
                    objectives = objectives,
                    selectedId = selected?.id,
                    onSelect = { selectedId = it },
                    modifier = Modifier.width(320.dp).fillMaxHeight().background(Color.White)
                )
                VerticalDivider(modifier = Modifier.fillMaxHeight(), color = Color(0xFFECEAE3))
                ObjectiveDetail(objective = selected, repos = repos, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun ObjectivesSidebar(
    objectives: List<Objective>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.padding(16.dp)) {
        Text("Objectifs", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        if (objectives.isEmpty()) {
            Text("Aucun objectif en base.", color = Color(0xFF6B7280), fontStyle = FontStyle.Italic)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row's identity across reorders, and LazyColumn rejects
                // duplicate keys.
                items(objectives, key = { it.id }) { objective ->
                    val selected = objective.id == selectedId
                    Surface(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                        color = if (selected) Color(0xFF23E0B8) else Color(0xFFF2F3F5),
                        onClick = { onSelect(objective.id) }
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(objective.title, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2)
                            // Null and blank emoji are both skipped, so no empty line is drawn.
                            objective.emoji?.takeIf { it.isNotBlank() }?.let {
                                Text(it, fontSize = 18.sp)
                            }
                            // The value is converted with toInt and then clamped, so 130 draws a
                            // full bar, -5 draws an empty one, and 42 becomes 0.42f.
                            val progress = objective.progress.toInt().coerceIn(0, 100)
                            LinearProgressIndicator(
                                progress = { progress / 100f },
                                modifier = Modifier.fillMaxWidth(),
                                color = if (progress >= 100) Color(0xFF3FBF6E) else Color(0xFF3C347E),
                                trackColor = Color(0xFFE0E2E5)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ObjectiveDetail(objective: Objective?, repos: TeddRepositories, modifier: Modifier = Modifier) {
// With the fallback in App, this case occurs only when there are no objectives at all.
if (objective == null) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text("Sélectionne un objectif", color = Color(0xFF6B7280))
    }
    return
}
// Milestones start empty whenever a different objective is shown, until its flow emits.
val milestones by repos.milestones.observeByObjective(objective.id).collectAsState(emptyList())
// Coroutines launched here are cancelled when the detail pane leaves composition.
val scope = rememberCoroutineScope()

LazyColumn(
    modifier = modifier,
    contentPadding = PaddingValues(24.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp)
) {
    // The header is always the first lazy item, followed by one item per milestone.
    item {
        Column {
            Text(objective.title, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            objective.motivation?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFF6B7280), fontStyle = FontStyle.Italic)
            }
            objective.description?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, fontSize = 14.sp)
            }
        }
    }
    items(milestones, key = { it.id }) { milestone ->
        MilestoneCard(
            milestone = milestone,
            repos = repos,
            onToggleTask = { task ->
                scope.launch { if (task.status == "done") repos.tasks.markUndone(task.id) else repos.tasks.markDone(task.id) }
            }
        )
    }
}
}

/**
 * Carte d'un jalon avec ses tâches (checkbox pour marquer fait) — lit
 * les tâches du jalon directement via le dépôt des tâches.
 */
@Composable
private fun MilestoneCard(
    milestone: Milestone,
    repos: TeddRepositories,
    onToggleTask: (Task) -> Unit
) {
    // Each card collects its own task flow, keyed by the milestone id.
    val tasks by repos.tasks.observeByMilestone(milestone.id).collectAsState(emptyList())
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(milestone.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                milestone.deadline?.let { Text(it, color = Color(0xFF6B7280), fontSize = 12.sp) }
            }
            Spacer(Modifier.height(8.dp))
            // Uses the same toInt-then-clamp rule as the sidebar bar, but in a fixed colour even
            // at 100.
            LinearProgressIndicator(
                progress = { milestone.progress.toInt().coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF22D3EE),
                trackColor = Color(0xFFE0F7FB)
            )
            // When there are no tasks, the spacer is skipped too, so the card ends right after the
            // bar.
            if (tasks.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                // The tasks are composed eagerly inside the card's Column, not lazily, so every
                // task row is built.
                tasks.forEach { task -> TaskRow(task, onToggle = { onToggleTask(task) }) }
            }
        }
    }
}

@Composable
private fun TaskRow(task: Task, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The new checked value is ignored, and the toggle direction comes from the task's status
        // in MilestoneCard's callback.
        Checkbox(checked = task.status == "done", onCheckedChange = { onToggle() })
        Spacer(Modifier.width(6.dp))
        Text(
            task.title,
            modifier = Modifier.weight(1f),
            color = if (task.status == "done") Color(0xFF9CA3AF) else Color(0xFF111827),
            fontSize = 14.sp
        )
        // The due date is shown exactly as stored, with no parsing or formatting.
        task.due_date?.let { Text(it, color = Color(0xFF6B7280), fontSize = 11.sp) }
    }
}
