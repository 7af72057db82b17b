package org.dortador.project.ui.focus

import com.valriza.db.Pomodoro_item
import com.valriza.db.Timer_state
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.dortador.project.db.nowMillis
import org.dortador.project.db.repo.TimerStateRepository

// Pomodoro clock derived from a single Timer_state row: started_at, accumulated
// pauses and planned minutes give the countdown, and a ticker recomputes it
// every second.
object FocusTimerController {
    /**
     * SupervisorJob keeps the scope alive when one launched child fails, so the ticker can be
     * relaunched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** One-shot "this run just ended" event. */
    val runs = MutableSharedFlow<TimerRun>(extraBufferCapacity = 8)

    private val state = MutableStateFlow<Timer_state?>(null)
    private var ticker: Job? = null
    private val completedStartedAt = MutableStateFlow<Long?>(null)

    val active = MutableStateFlow(false)
    val paused = MutableStateFlow(false)
    val totalSec = MutableStateFlow(0)
    val remainingSec = MutableStateFlow(0)
    val itemId = MutableStateFlow<String?>(null)
    /** Device name when ANOTHER device's timer runs, else null. */
    val remoteDevice = MutableStateFlow<String?>(null)

    fun adopt(row: Timer_state?, thisDevice: String) {
        state.value = row
        val d = row?.device
        // Set only while another device's run is live; a stopped row from elsewhere shows no
        // remote device.
        remoteDevice.value = if (row != null && d != null && d != thisDevice && row.running == 1L) d else null
        recompute()
        ensureTicker()
    }

    private fun ensureTicker() {
        // adopt runs on every row change; this keeps a single one-second loop instead of stacking
        // tickers.
        if (ticker?.isActive == true) return
        ticker = scope.launch { while (true) { delay(1_000); recompute() } }
    }

    private fun elapsedMs(r: Timer_state, now: Long): Long {
        val startedAt = r.started_at ?: return 0
        // An open pause counts up to now; the clamp keeps a paused_at later than now from adding
        // time back.
        val pausedOpen = if (r.paused_at != null) (now - r.paused_at).coerceAtLeast(0) else 0L
        // Example: started 1,800,000 ms ago with 300,000 ms paused gives 1,500,000 ms, so 1500 s,
        // which exactly ends a 25-minute plan.
        return (now - startedAt - r.paused_accum_ms - pausedOpen).coerceAtLeast(0)
    }

    private fun recompute() {
        val s = state.value
        if (s == null || s.running == 0L || s.started_at == null) {
            active.value = false; paused.value = false; itemId.value = null
            // With no row the idle display falls back to 25 minutes.
            totalSec.value = (s?.planned_minutes?.toInt() ?: FOCUS_TIMER_DEFAULT_MIN) * 60
            remainingSec.value = totalSec.value
            return
        }
        val now = nowMillis()
        val total = s.planned_minutes.toInt() * 60
        val elapsed = (elapsedMs(s, now) / 1000L).toInt()
        val remaining = (total - elapsed).coerceAtLeast(0)
        totalSec.value = total
        remainingSec.value = remaining
        paused.value = s.paused_at != null
        // The row may still say running, but at zero the run counts as inactive.
        active.value = remaining > 0
        itemId.value = s.item_id
        // Reach zero → emit the completed session exactly once per run
        // (the start instant disambiguates consecutive runs).
        val mark = completedStartedAt.value
        if (remaining == 0 && mark != s.started_at && completedStartedAt.compareAndSet(mark, s.started_at)) {
            runs.tryEmit(TimerRun(s.started_at, now, s.planned_minutes.toInt(), s.planned_minutes.toInt(), s.item_id, true))
        }
    }

    /**
     * Manual stop of a run: the elapsed time at the stop instant, or null when
     * nothing runs or under a minute has elapsed. Marks the run as handled so
     * it is not emitted again as completed.
     */
    fun runOnManualStop(): TimerRun? {
        val s = state.value ?: return null
        if (s.running == 0L || s.started_at == null) return null
        val now = nowMillis()
        val elapsedSec = (elapsedMs(s, now) / 1000L).toInt()
        // Under a minute the run is not marked handled, so it can still be emitted as completed
        // later.
        if (elapsedSec < 60) return null
        completedStartedAt.value = s.started_at
        // Whole minutes, rounded down: 150 s gives 2.
        return TimerRun(s.started_at, now, elapsedSec / 60, s.planned_minutes.toInt(), s.item_id, false)
    }

    /**
     * Background end of a run: a run that reached zero still leaves the row running, so it is
     * stopped first; then the model records the session and opens the end-of-run note.
     */
    suspend fun onRunEndedJob(
        timerState: TimerStateRepository,
        taskId: String?,
        model: FocusModel,
        run: TimerRun,
        item: Pomodoro_item?,
    ) {
        if (run.completed) timerState.stop()
        model.onRunEnded(taskId, run, item)
    }
}
