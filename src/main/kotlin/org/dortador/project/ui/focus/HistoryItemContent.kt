package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_item
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valriza.db.Pomodoro_session
import org.dortador.project.db.TeddRepositories

/**
 * Contenu d'une ligne de la LazyColumn de l'historique : la carte de la séance
 * à l'[index] donné.
 *
 * Le rappel de clonage est mémorisé avec `remember(onClone, s)` pour que
 * [HistorySessionCard] reçoive la même lambda tant que la séance et le rappel
 * ne changent pas.
 */
class HistoryItemContent(
    private val items: List<Pomodoro_session>,
    private val repos: TeddRepositories,
    private val resolveMeta: (Pomodoro_item) -> ItemMeta,
    private val onClone: (Pomodoro_session) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; a value outside 0 until items.size throws instead of
        // showing an empty row.
        val s = items[index]
        // The session is a key as well, so a different session at this index gets a fresh lambda
        // that clones it.
        val onCloneCallback = remember(onClone, s) { { onClone(s) } }
        HistorySessionCard(repos, s, resolveMeta, onCloneCallback)
    }
}
