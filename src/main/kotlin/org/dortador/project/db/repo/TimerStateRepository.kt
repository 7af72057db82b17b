/*
 * Keeps one timer row and moves it between counting, paused and stopped through suspend methods,
 * while observe streams the row as it changes. Each mutating method reads the current row with
 * current(), works out the full set of new field values, and passes all of them to the private
 * write. write then inserts the row under a fixed id on first use and updates it afterwards. Every
 * mutation runs on Dispatchers.Default.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.TeddDatabase
import com.valriza.db.Timer_state
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.nowMillis

/**
 * Both insert and update use this single id, so at most one row is ever written by this class.
 */
private const val TIMER_ID = "current"

/**
 * Read/write the singleton `timer_state` row.
 *
 * The semantics:
 *   - `running=1, paused_at=NULL`  → timer is counting.
 *   - `running=1, paused_at=<ts>`  → paused since `paused_at`.
 *   - `running=0`                  → stopped (no active timer).
 *
 * `paused_accum_ms` is the total time the timer has been paused since
 * `started_at`. To compute the actual elapsed time:
 *
 *   elapsedMs = (paused_at ?: now) - started_at - paused_accum_ms
 */
class TimerStateRepository(private val db: TeddDatabase) {

    /**
     * Emits null while no row exists, and emits again each time the query reports a change.
     */
    fun observe(): Flow<Timer_state?> =
        db.timerStateQueries.selectCurrent()
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)

    suspend fun current(): Timer_state? = withContext(Dispatchers.Default) {
        db.timerStateQueries.selectCurrent().executeAsOneOrNull()
    }

    /** Start a brand-new pomodoro and reset the pause accumulator. */
    suspend fun start(plannedMinutes: Int, itemId: String?, skillId: String?, device: String) {
        // Overwrites whatever state exists, including a timer that is running or paused, and
        // clears any earlier item and skill.
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            write(
                running = true, startedAt = now, plannedMinutes = plannedMinutes,
                itemId = itemId, skillId = skillId,
                pausedAt = null, pausedAccumMs = 0L, device = device,
            )
        }
    }

    suspend fun pause() {
        withContext(Dispatchers.Default) {
            // Does nothing when there is no row, when the timer is stopped, or when it is already
            // paused. A second pause therefore cannot move paused_at forward and lose the paused
            // time.
            val current = current() ?: return@withContext
            if (current.running == 0L) return@withContext
            if (current.paused_at != null) return@withContext  // already paused
            write(
                running = true,
                startedAt = current.started_at,
                plannedMinutes = current.planned_minutes.toInt(),
                itemId = current.item_id, skillId = current.skill_id,
                pausedAt = nowMillis(),
                pausedAccumMs = current.paused_accum_ms,
                device = current.device,
            )
        }
    }

    suspend fun resume() {
        withContext(Dispatchers.Default) {
            val current = current() ?: return@withContext
            // The resume is skipped when paused_at is null, which covers both a counting timer and
            // a stopped one, since stop clears paused_at.
            val pausedAt = current.paused_at ?: return@withContext // not paused
            // Example: paused_accum_ms 2_000, paused_at 10_000, now 13_500 gives 2_000 + 3_500 =
            // 5_500. The clamp keeps a clock that moved backwards from reducing the total.
            val newAccum = current.paused_accum_ms + (nowMillis() - pausedAt).coerceAtLeast(0L)
            write(
                running = true,
                startedAt = current.started_at,
                plannedMinutes = current.planned_minutes.toInt(),
                itemId = current.item_id, skillId = current.skill_id,
                pausedAt = null,
                pausedAccumMs = newAccum,
                device = current.device,
            )
        }
    }

    /** Stop the timer, keeping only the planned duration and device. */
    suspend fun stop() {
        withContext(Dispatchers.Default) {
            // Stop still writes when no row exists, creating a stopped row with 25 planned minutes
            // and a null device.
            val current = current()
            write(
                running = false,
                startedAt = null,
                plannedMinutes = current?.planned_minutes?.toInt() ?: 25,
                itemId = null, skillId = null,
                pausedAt = null, pausedAccumMs = 0L,
                device = current?.device,
            )
        }
    }

    /** Adjust the planned duration, keeping the rest of the state (e.g. user changes 25 → 30). */
    suspend fun setPlannedMinutes(minutes: Int) {
        withContext(Dispatchers.Default) {
            val current = current()
            // With no row, running becomes false because null == 1L is false, so this creates a
            // stopped row that holds the given minutes.
            write(
                running = current?.running == 1L,
                startedAt = current?.started_at,
                plannedMinutes = minutes,
                itemId = current?.item_id, skillId = current?.skill_id,
                pausedAt = current?.paused_at,
                pausedAccumMs = current?.paused_accum_ms ?: 0L,
                device = current?.device,
            )
        }
    }

    private fun write(
        running: Boolean,
        startedAt: Long?,
        plannedMinutes: Int,
        itemId: String?,
        skillId: String?,
        pausedAt: Long?,
        pausedAccumMs: Long,
        device: String?,
    ) {
        // This timestamp only feeds created_at and updated_at. The timing fields come from the
        // caller, so start's started_at can differ from it by a few milliseconds.
        val now = nowMillis()
        // The first write inserts with created_at = updated_at = now; later writes keep created_at and only
        // bump updated_at.
        val existing = db.timerStateQueries.selectCurrent().executeAsOneOrNull()
        if (existing == null) {
            db.timerStateQueries.insert(
                id = TIMER_ID,
                running = if (running) 1L else 0L,
                started_at = startedAt,
                planned_minutes = plannedMinutes.toLong(),
                item_id = itemId, skill_id = skillId,
                paused_at = pausedAt, paused_accum_ms = pausedAccumMs,
                device = device,
                created_at = now, updated_at = now,
            )
        } else {
            // Each column is overwritten, so callers must pass every field they want to keep, and
            // not only the ones that change.
            db.timerStateQueries.update(
                running = if (running) 1L else 0L,
                started_at = startedAt,
                planned_minutes = plannedMinutes.toLong(),
                item_id = itemId, skill_id = skillId,
                paused_at = pausedAt, paused_accum_ms = pausedAccumMs,
                device = device, updated_at = now,
                id = TIMER_ID,
            )
        }
    }
}
