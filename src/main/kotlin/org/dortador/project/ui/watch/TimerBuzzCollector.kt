/*
 * Buzzes through WatchBridge for each completed timer run, skipping unfinished runs and a null
 * callback.
 */
package org.dortador.project.ui.watch

import kotlinx.coroutines.flow.FlowCollector
import org.dortador.project.ui.focus.TimerRun

internal object TimerBuzzCollector : FlowCollector<TimerRun> {
    override suspend fun emit(timerRun: TimerRun): Unit {
        if (timerRun.completed) WatchBridge.buzz?.invoke()
        return
    }
}
