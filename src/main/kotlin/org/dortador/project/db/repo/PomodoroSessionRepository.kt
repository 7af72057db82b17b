/*
 * Wraps the generated pomodoro session queries. The observe methods return Flows that re-run their
 * query and emit fresh results whenever the table changes, mapping rows on Dispatchers.Default.
 * The suspend methods each run either a read followed by a write, or a single write, on
 * Dispatchers.Default. Status moves between "active" and "done", every write stamps updated_at
 * with nowMillis(), and deletion sets deleted_at instead of removing the row.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Pomodoro_session
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.nowMillis

class PomodoroSessionRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Pomodoro_session>> =
        db.pomodoroSessionQueries
            .selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)

    fun observeById(id: String): Flow<Pomodoro_session?> =
        db.pomodoroSessionQueries
            .selectById(id)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)

    /**
     * Both today and limit go straight to selectHistory, and limit defaults to 30 rows.
     */
    fun observeHistory(today: String, limit: Long = 30): Flow<List<Pomodoro_session>> =
        db.pomodoroSessionQueries
            .selectHistory(today, limit)
            .asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * Finds an existing session covering [today] (extended first, then exact), or creates the base day session `pom-day-<date>`.
     */
    suspend fun getOrCreateToday(today: String): Pomodoro_session =
        withContext(Dispatchers.Default) {
            // Today is passed as both bound parameters; executeAsOneOrNull yields null when
            // nothing matches and throws if more than one row does.
            val extended = db.pomodoroSessionQueries
                .selectExtendedCovering(today, today)
                .executeAsOneOrNull()
            if (extended != null) return@withContext extended

            val exact =
                db.pomodoroSessionQueries
                    .selectByDate(today)
                    .executeAsOneOrNull()
            if (exact != null) return@withContext exact

            // The single now value fills all three timestamp arguments, so they are exactly equal;
            // the row starts "active" with 25L passed after the status.
            val now = nowMillis()
            // The id is fixed per date: for a date X the id is always pom-day-X.
            val id = "pom-day-$today"
            db.pomodoroSessionQueries.insert(
                id,
                today,
                null,
                "active",
                25L,
                now,
                null,
                now,
                now,
            )
            // The row is read back so the caller gets it as stored; executeAsOne throws if no row
            // is found.
            db.pomodoroSessionQueries.selectById(id).executeAsOne()
        }

    suspend fun terminate(id: String): Unit =
        withContext(Dispatchers.Default) {
            // An unknown id makes this a silent no-op.
            val s = db.pomodoroSessionQueries.selectById(id).executeAsOneOrNull() ?: return@withContext
            // An already-done session is left alone, so ended_at keeps the time it was first
            // finished.
            if (s.status == "done") return@withContext
            // One timestamp serves both ended_at and updated_at, so the two are equal.
            val now = nowMillis()
            db.pomodoroSessionQueries.updateStatus(
                status = "done",
                ended_at = now,
                updated_at = now,
                id = id,
            )
        }

    suspend fun reopen(id: String): Unit =
        withContext(Dispatchers.Default) {
            val s = db.pomodoroSessionQueries.selectById(id).executeAsOneOrNull() ?: return@withContext
            // This returns early if the session is already active; otherwise ended_at is
            // cleared.
            if (s.status == "active") return@withContext
            db.pomodoroSessionQueries.updateStatus(
                status = "active",
                ended_at = null,
                updated_at = nowMillis(),
                id = id,
            )
        }

    /**
     * Minutes are written as given with no range check, and unlike terminate and reopen the row is
     * not read first.
     */
    suspend fun setTimerMinutes(id: String, minutes: Long): Unit =
        withContext(Dispatchers.Default) {
            db.pomodoroSessionQueries.updateTimerMinutes(
                timer_minutes = minutes,
                updated_at = nowMillis(),
                id = id,
            )
        }

    /**
     * A null endDate is passed through unchanged as date_end.
     */
    suspend fun setDateEnd(id: String, endDate: String?): Unit =
        withContext(Dispatchers.Default) {
            db.pomodoroSessionQueries.updateDateEnd(
                date_end = endDate,
                updated_at = nowMillis(),
                id = id,
            )
        }

    /**
     * The row stays in the table, and deleted_at and updated_at share one timestamp.
     */
    suspend fun softDelete(id: String): Unit =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.pomodoroSessionQueries.softDelete(
                deleted_at = now,
                updated_at = now,
                id = id,
            )
        }
}
