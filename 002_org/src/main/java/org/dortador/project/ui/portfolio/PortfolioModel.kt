package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories

@Composable
fun rememberPortfolioModel(repos: TeddRepositories): PortfolioModel {
    val scope = rememberCoroutineScope()
    // Keyed on repos, so a new repos instance builds a fresh model and drops its state.
    val vm = remember(repos) { PortfolioModel(repos, scope) }
    val core = LocalCoreSession.current
    // Each list reads empty until its flow first emits, and every recomposition reassigns these
    // fields.
    vm.families = repos.recueil.observeFamilies().collectAsState(emptyList()).value
    vm.competences = repos.recueil.observeCompetences().collectAsState(emptyList()).value
    vm.criteria = repos.recueil.observeCriteria().collectAsState(emptyList()).value
    vm.pieces = repos.portfolio.observePieces().collectAsState(emptyList()).value
    vm.links = repos.portfolio.observeLinks().collectAsState(emptyList()).value
    vm.skills = repos.skills.observeAll().collectAsState(emptyList()).value
    vm.projects = repos.projects.observeAll().collectAsState(emptyList()).value
    vm.steps = repos.parcours.observeAll().collectAsState(emptyList()).value
    vm.sessions = repos.focusSessions.observeAll().collectAsState(emptyList()).value
    // Null when no core session is provided.
    vm.coreSnapshot = core?.snapshot?.collectAsState()?.value
    return vm
}
