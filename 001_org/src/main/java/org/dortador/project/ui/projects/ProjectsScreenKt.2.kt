package org.dortador.project.ui.projects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Body of the compact projects layout: a header row with the view toggle,
// then either the Kanban pager (one page per status) or the list view.
@Suppress("VariableNaming", "LongMethod", "LongParameterList", "LambdaParameterEventTrailing")
@Composable
private fun ProjectsCompactLayoutBody(
    model: ProjectsModel,
    statusesDelegate: State<List<ProjectStatus>>,
    tasksDelegate: State<List<Task>>,
    scope: CoroutineScope,
    repos: TeddRepositories,
    selected: Project,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the view toggle to the row's end.
            Text(
                "Tâches",
                modifier = Modifier.weight(1f),
                color = TeddTokens.ink,
                style = TeddType.bodyStrong,
            )
            // Writing the view back to the model switches the branch below.
            ProjectViewToggle(model.view, onSelected = { model.view = it })
        }
        when (model.view) {
            ProjectView.Kanban -> {
                // With no statuses the pager would have zero pages, so a placeholder that opens
                // the new-status form takes its place.
                if (statusesDelegate.value.isEmpty()) {
                    ProjectsCompactNoColumn(modifier = Modifier.weight(1f), onCreate = { model.statusFormMode = StatusFormMode.New })
                } else {
                    // The page count is read through a lambda, so the pager follows later changes
                    // to the status list without being recreated. A page index maps to a position
                    // in that list.
                    val pagerState = rememberPagerState { statusesDelegate.value.size }
                    val statuses = statusesDelegate.value
                    // A pill index equals a pager page, so tapping a pill animates the pager
                    // there. Scrolling suspends, hence the coroutine launch. Each pill's count
                    // scans every task.
                    ProjectsCompactStatusPills(
                        statuses = statuses,
                        currentPage = pagerState.currentPage,
                        taskCount = { sid -> tasksDelegate.value.count { row -> row.statusId == sid } },
                        onPageSelected = { scope.launch { pagerState.animateScrollToPage(it) } },
                        onCreateTask = { status ->
                            model.taskDraft = TaskDraft(statusId = status.id)
                        },
                        onCreateStatus = { model.statusFormMode = StatusFormMode.New },
                    )
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        pageSpacing = 8.dp,
                    ) { page ->
                        ProjectsCompactPage(
                            model = model,
                            statuses = statusesDelegate.value,
                            tasks = tasksDelegate.value,
                            page = page,
                        )
                    }
                }
            }

            // Only the list view gets the repositories and the project id.
            ProjectView.List ->
                ProjectListView(
                    statuses = statusesDelegate.value,
                    tasks = tasksDelegate.value,
                    repos = repos,
                    onNewTask = { statusId -> model.taskDraft = TaskDraft(statusId = statusId) },
                    projectId = selected.id,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    isMobile = true,
                )
        }
    }
}
