package org.dortador.project.ui.objectives

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valriza.db.Objective
import org.dortador.project.core.localCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberTeddSnackbarState

@Composable
fun rememberObjectivesModel(repos: TeddRepositories): ObjectivesModel {
    val scope = rememberCoroutineScope()
    val snackbar = rememberTeddSnackbarState()
    val core = localCoreSession.current
    // Rebuilt only when repos or core change.
    val model = remember(repos, core) {
        ObjectivesModel(repositories = repos, coroutineScope = scope, snackbar = snackbar, coreSession = core)
    }.apply {
        // Runs on every recomposition, so the lists stay empty until each flow emits.
        objectives = repos.objectives.observeAll().collectAsState(initial = emptyList()).value
        categories = repos.categories.observeAll().collectAsState(initial = emptyList()).value
        skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    }
    return model
}

/**
 * Every column is rewritten from obj, so a stale obj overwrites newer edits. A null deadline
 * clears target_date but keeps obj.year, as does a deadline whose first four characters are not a
 * number.
 */
suspend fun TeddRepositories.setObjectiveDeadline(obj: Objective, deadline: String?) {
    objectives.update(
        id = obj.id,
        category_id = obj.category_id,
        title = obj.title,
        description = obj.description,
        motivation = obj.motivation,
        target_date = deadline,
        year = deadline?.take(4)?.toLongOrNull() ?: obj.year, // Year taken from the deadline's leading digits
        status = obj.status,
        progress = obj.progress,
    )
}
