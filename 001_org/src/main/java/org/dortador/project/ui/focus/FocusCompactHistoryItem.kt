package org.dortador.project.ui.focus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories

/** Rendu d'un item "Historique" en mode pomodoro compact. */
class FocusCompactHistoryItem(
    private val items: List<Any?>,
    private val repos: TeddRepositories,
    private val resolveMeta: (com.valriza.db.Pomodoro_session) -> Any?,
    private val onClone: (com.valriza.db.Pomodoro_session) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val idx = index
        // The item at this index must be a Pomodoro_session; any other value, null included,
        // throws.
        val s = items[idx] as Pomodoro_session
        // The card gets the same lambda until onClone or s changes.
        val onCloneAction = remember(onClone, s) { { onClone(s) } }
        FocusCompactHistoryCard(s, repos, resolveMeta, onCloneAction)
    }
}
