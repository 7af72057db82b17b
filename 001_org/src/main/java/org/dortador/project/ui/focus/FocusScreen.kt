package org.dortador.project.ui.focus

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.core.localCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.PaneSpec
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

/** Pane specification for the focus timer. */
private val FOCUS_PANE = PaneSpec("focus.timer", 360.dp, 300.dp, 520.dp)

@Composable
fun FocusScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
    openTimeline: Boolean = false,
) {
    val model = rememberFocusModel(repos)
    // A false flag leaves the current tab unchanged.
    LaunchedEffect(openTimeline) { if (openTimeline) model.tab = FocusTab.Timeline }

    // Bind the core session provided by the composition to the model.
    val coreSession = localCoreSession.current
    // Reassigned on each recomposition, so the model tracks the current session.
    model.coreSession = coreSession

    // Once a session is live, consume a pending focus launch handoff (if any)
    // and start the requested task.
    val sessionReady = model.currentSession != null
    // Keyed on readiness, so this runs when a session appears, and again only after it goes null
    // and returns. Without a session the handoff is not consumed.
    LaunchedEffect(sessionReady) {
        if (sessionReady) {
            NavIntent.consumeFocusLaunch()?.let { model.launchTask(it.task, it.minutes, it.skillId) }
        }
    }

    WithWindowClass(modifier.fillMaxSize()) { wc ->
        focusScreenContent(model, repos, onNavigate, wc)
    }
}
