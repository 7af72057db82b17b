/*
 * Maps a list index to the content type of the session at that position.
 */
package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_session

private class ContentTypeAt(
    private val contentType: (Pomodoro_session) -> Any?,
    private val items: List<Pomodoro_session>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
