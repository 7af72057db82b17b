/*
 * Private composables for the projects screen: two empty-state blocks shown when nothing is
 * selected, a host that loads the open task and its project's statuses before passing both to
 * caller-supplied content, a dispatcher that shows the dialog matching the model's current request
 * and sends its result back to the model's save methods, and a fading scrim that dismisses on tap.
 * Data comes from ProjectsModel fields and from repository flows collected as Compose state.
 */
package org.dortador.project.ui.projects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories

@Composable
private fun ProjectsCompactNoColumn(modifier: Modifier, onCreate: () -> Unit) {
    // Both blocks get weight(1f), so they split the column's height evenly, and both buttons call
    // the same onCreate callback.
    Column(modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        EmptyBlock(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            title = "Select an organization",
            body = "Choose or create an organization to show its projects.",
            button = "New organization",
            onClick = onCreate
        )
        EmptyBlock(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            title = "Select a project",
            body = "Choose a project to show its tasks, or create one after selecting an organization.",
            button = "Select organization", onClick = onCreate)
    }
}

@Composable
private fun EmptyBlock(modifier: Modifier, title: String, body: String, button: String, onClick: () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        // maxLines = 1 with softWrap = false keeps the label on a single line instead of wrapping
        // inside the full-width button.
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(button, maxLines = 1, softWrap = false, fontSize = 14.sp) }
    }
}

@Composable
private fun OpenTaskHost(model: ProjectsModel, repos: TeddRepositories, content: @Composable (Task, List<ProjectStatus>) -> Unit) {
    // With no open task, the host returns early and draws nothing.
    val openTaskId = model.openTaskId ?: return
    val project = model.projects.firstOrNull { it.id == model.selectedProjectId }
    // The flow is remembered per project id, so it is only re-created when the selected project
    // changes; when no project matches selectedProjectId, a remembered empty list is used, so
    // content still receives a status list.
    val statuses by project?.id?.let { remember(it) { repos.statuses(it) } }
        ?.collectAsState(emptyList()) ?: remember { androidx.compose.runtime.mutableStateOf(emptyList<ProjectStatus>()) }
    // Collection starts from an empty list, so on the first composition tasks.firstOrNull() is
    // null and the progress indicator shows until the repository emits.
    val tasks by remember(openTaskId) { repos.task(openTaskId) }.collectAsState(emptyList())
    val value = tasks.firstOrNull()
    if (value == null) {
        // Shown until the open task has been loaded.
        LocalProgressIndicator(modifier = Modifier.fillMaxSize())
    } else {
        content(value, statuses)
    }
}

@Composable
private fun ProjectsDialogs(model: ProjectsModel, repos: TeddRepositories) {
    // A null dialog request draws nothing.
    when (val request = model.dialog) {
        is ProjectsDialog.Organization -> {
            val initial = request.value
            OrganizationDialog(initial) { name, color, icon -> model.saveOrganization(initial, name, color, icon) }
        }
        is ProjectsDialog.Project -> {
            val initial = request.value
            // The project dialog is skipped entirely while no organization is selected, because
            // saveProject needs its id.
            val orgId = model.selectedOrganizationId ?: return
            // The remember has no key, so the skills flow is created once while this branch stays
            // composed.
            val skills by remember { repos.skills() }.collectAsState(emptyList())
            ProjectDialog(initial, skills) { name, color, icon, description, objectives, skillId -> model.saveProject(initial, orgId, name, color, icon, description, objectives, skillId) }
        }
        is ProjectsDialog.StatusDialog -> {
            val initial = request.value
            // No dialog is shown when the selected project id matches no loaded project.
            val project = model.projects.firstOrNull { it.id == model.selectedProjectId } ?: return
            val statuses by remember(project.id) { repos.statuses(project.id) }.collectAsState(emptyList())
            // The current status count is passed to saveStatus; for example, with three existing
            // statuses it receives 3.
            StatusDialog(initial) { name, color, isTerminal -> model.saveStatus(project.id, initial, statuses.size, name, color, isTerminal) }
        }
        null -> Unit
    }
}

@Composable
private fun Scrim(visible: Boolean, onDismiss: () -> Unit, alpha: Float = 0.32f) {
    // Fades in over 240 ms and out over 200 ms.
    AnimatedVisibility(visible, enter = fadeIn(tween(durationMillis = 240)), exit = fadeOut(tween(durationMillis = 200))) {
        // indication = null removes the press ripple, so a tap anywhere on the dimmed black layer
        // (alpha 0.32 by default) just calls onDismiss.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = alpha))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
        )
    }
}
