/*
 * Lazy-list item renderer: each index picks a session from items and draws it as a
 * HistorySessionCard.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories

class HistoryItemContent(
    val items: List<Pomodoro_session>, val repos: TeddRepositories,
    val resolveMeta: (Pomodoro_session) -> SessionItem?, val onClone: (itemId: String) -> Unit
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The card's clone action forwards this session's id, not the index, to onClone.
        HistorySessionCard(repos, s, resolveMeta) { onClone(s.id) }
    }
}
