/*
 * Renders one entry of the compact Pomodoro history list: the caller supplies the sessions,
 * repositories, metadata resolver and clone callback once, then invokes this per list index to
 * draw that session's card with a clone action.
 */
package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_item
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories

/** Rendu d'un item "Historique" en mode pomodoro compact. */
class FocusCompactHistoryItem(
    private val items: List<Pomodoro_session>,
    private val repos: TeddRepositories,
    private val resolveMeta: (Pomodoro_item) -> ItemMeta,
    private val onClone: (Pomodoro_session) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val idx = index
        // The index must lie within items.
        val s = items[idx]
        // Keyed on onClone and s, so the lambda is rebuilt only when either changes and the card
        // receives the same click action across recompositions.
        val onCloneAction = remember(onClone, s) { { onClone(s) } }
        FocusCompactHistoryCard(s, repos, resolveMeta, onCloneAction)
    }
}
