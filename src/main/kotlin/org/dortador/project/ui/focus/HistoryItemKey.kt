/*
 * Maps a list index to the key computed from that session.
 */
package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_session

class HistoryItemKey(val key: (Pomodoro_session) -> Any, val items: List<Pomodoro_session>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
