package org.dortador.project.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberTeddSnackbarState

/**
 * All shell-level state. The model is remembered per repositories; its collections
 * are refreshed from the repositories on every recomposition.
 */
@Composable
fun rememberTodayModel(repos: TeddRepositories): TodayModel {
    val scope = rememberCoroutineScope()
    val snackbar = rememberTeddSnackbarState()

    // Keyed on repos: recompositions reuse one model, and a different repos instance builds a new
    // one with the scope and snackbar current at that time.
    val model = remember(repos) { TodayModel(repos, scope, snackbar) }

    // The current snapshot of every repository-backed collection the shell reads.
    model.tasks = repos.tasks.observeAll().collectAsState(initial = emptyList()).value
    // Each collection reads as an empty list until its flow first emits, so empty can also mean
    // not yet loaded.
    model.accounts = repos.financeAccounts.observeAll().collectAsState(initial = emptyList()).value
    model.txns = repos.financeTxns.observeAll().collectAsState(initial = emptyList()).value
    model.focusSessions = repos.focusSessions.observeAll().collectAsState(initial = emptyList()).value
    model.cravings = repos.cravings.observeAll().collectAsState(initial = emptyList()).value
    model.flashcards = repos.flashcards.observeAll().collectAsState(initial = emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    model.loans = repos.loans.observeAll().collectAsState(initial = emptyList()).value
    model.loanPayments =
        repos.loans.observeAllPayments().collectAsState(initial = emptyList()).value
    return model
}
