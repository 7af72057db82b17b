/*
 * Bundles a completed timer run with its row id, an optional Pomodoro_item and an optional skill
 * id.
 */
package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_item

data class FinishedRun(
    val rowId: String,
    val run: TimerRun,
    val item: Pomodoro_item?,
    val skillId: String? = null,
)
