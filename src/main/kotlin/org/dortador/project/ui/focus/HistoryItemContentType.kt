/*
 * Maps a list index to the content type computed for that session.
 */
package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_session

class HistoryItemContentType(val contentType: (Pomodoro_session) -> Any?, val items: List<Pomodoro_session>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
