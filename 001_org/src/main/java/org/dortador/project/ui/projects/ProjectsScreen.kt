package org.dortador.project.ui.projects

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

/**
 * Entry screen for projects.
 * @param initialView the project view that is shown first.
 * @param initialTaskId id of the task that is opened first, or null for none.
 */
@Composable
fun ProjectsScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    initialView: ProjectView = ProjectView.Kanban,
    initialTaskId: String? = null,
) {
    val model = rememberProjectsModel(repos)
    // Applies the initial view and task once per model instance.
    remember(model) {
        // Later changes to initialView or initialTaskId are ignored while the model stays the
        // same, so a view or task the user picks survives recomposition.
        model.view = initialView
        model.openTaskId = initialTaskId
    }
    // Selects a project that navigation asked for, if any.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only when the screen enters composition, so a request made
        // while the screen stays shown is not picked up.
        NavIntent.consumeProject()?.let { model.selectedProjectId = it }
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        projectsScreenContent(model, repos, onNavigate, wc)
    }
}

@Composable
private fun projectsScreenContent(
    model: ProjectsModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
    wc: WindowClass,
) {
}
