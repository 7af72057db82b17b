package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.db.TeddRepositories

@Composable
fun rememberProjectsModel(repos: TeddRepositories): ProjectsModel {
    val scope = rememberCoroutineScope()
    // A new repos instance builds a new model; otherwise the same one survives recomposition.
    val model = remember(repos) { ProjectsModel(repos, scope) }
    // Reassigned on every recomposition; each list stays empty until its flow first emits.
    model.organizations = repos.organizations.observeAll().collectAsState(initial = emptyList()).value
    model.projects = repos.projects.observeAll().collectAsState(initial = emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    return model
}
