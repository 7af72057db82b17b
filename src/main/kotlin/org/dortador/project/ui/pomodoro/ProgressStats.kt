/*
 * Done and total counts for planned items. percent rounds down and is 0 when total is zero.
 */
package org.dortador.project.ui.pomodoro

data class ProgressStats(val total: Int, val done: Int) {
    val percent: Int get() = if (total == 0) 0 else (done * 100) / total
}
