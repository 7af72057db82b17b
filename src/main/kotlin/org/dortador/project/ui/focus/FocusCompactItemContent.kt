/*
 * Draws the session at a given list index as a compact history card, handing over the shared
 * repositories and the meta resolver unchanged.
 */
package org.dortador.project.ui.focus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valriza.db.Pomodoro_session

import org.dortador.project.db.TeddRepositories

private class FocusCompactItemContent(
    private val items: List<Pomodoro_session>,
    private val repos: TeddRepositories,
    private val resolveMeta: (String) -> TaskMeta?,
    private val onClone: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        FocusCompactHistoryCard(
            session = s,
            repos = repos,
            resolveMeta = resolveMeta,
            onClone = remember(onClone, s) { { onClone(s.id) } },
        )
    }
}
