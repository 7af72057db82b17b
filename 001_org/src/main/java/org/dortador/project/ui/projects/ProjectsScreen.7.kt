package org.dortador.project.ui.projects

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.settings.SettingsScreen

@Composable
private fun AnimatedVisibilityScope.ExpandedSettingsPanel(
    onNavigate: (Section) -> Unit,
    settingsOpen: MutableState<Boolean>,
) {
    // Dismissing only clears settingsOpen; navigation goes through closeExpandedSettings.
    SettingsScreen(
        onDismiss  = { settingsOpen.value = false },
        onNavigate = { closeExpandedSettings(onNavigate, settingsOpen) },
    )
}

@Composable
private fun AnimatedVisibilityScope.ExpandedTaskPanel(model: ProjectsModel, repos: TeddRepositories) {
    OpenTaskHost(model, repos) { task, statuses ->
        expandedTaskContent(model, task, statuses)
    }
}

// ── Compact Projects: one pager page per status ───────────────────────────────
// Each page shows the tasks of its status as a swimlane; pages past the end of
// the status list render nothing.

@Composable
private fun PagerScope.ProjectsCompactPage(
    model: ProjectsModel,
    statuses: State<List<ProjectStatus>>,
    tasks: State<List<Task>>,
    page: Int,
) {
    // Reading statuses.value and tasks.value inside this composable makes the page recompose
    // whenever either list changes.
    val s = statuses.value.getOrNull(page) ?: return
    // Only tasks whose status_id matches this page's status are kept, ordered by position;
    // sortedBy is stable, so tasks sharing a position keep their order from tasks.value.
    val st = tasks.value
        .filter { it.status_id == s.id }
        .sortedBy { it.position }
    ProjectsCompactSwimlane(
        status           = s,
        items            = st,
        onOpenTask       = { model.setOpenTaskId(it) },
        onToggleDone     = { model.toggleDone(it) },
        onSendToPomodoro = { model.sendTaskToPomodoro(it) },
    )
}
