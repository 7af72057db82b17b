/*
 * Stores real focus sessions through the generated focusSessionQueries and exposes them as flows
 * that re-emit whenever the queried rows change. Every write switches to Dispatchers.Default, and
 * record hands back the id it inserted.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Focus_session
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Sessions de Focus réelles, avec minutes réelles, pauses réelles et un rapprochement
 * optionnel tâche/cursus.
 */
class FocusSessionRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Focus_session>> =
        db.focusSessionQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * Both bounds go unchanged to selectBetween, so that query decides whether they are inclusive.
     */
    fun observeBetween(fromMillis: Long, toMillis: Long): Flow<List<Focus_session>> =
        db.focusSessionQueries.selectBetween(fromMillis, toMillis).asFlow().mapToList(Dispatchers.Default)

    /**
     * A caller-supplied id is reused; otherwise newId("fs") makes one. The note is stored exactly
     * as given, so a blank note stays blank here, unlike in setNote.
     */
    suspend fun record(
        startedAt: Long,
        endedAt: Long,
        focusMinutes: Long,
        breakMinutes: Long,
        pomodoros: Long,
        taskId: String?,
        note: String? = null,
        skillId: String? = null,
        id: String = newId("fs"),
    ): String = withContext(Dispatchers.Default) {
        // One reading feeds both trailing timestamps, so they are always equal on insert.
        val now = nowMillis()
        db.focusSessionQueries.insertWithNote(
            id, startedAt, endedAt, focusMinutes, breakMinutes, pomodoros,
            taskId, note, skillId, now, now,
        )
        id
    }

    suspend fun setNote(id: String, note: String?) = withContext(Dispatchers.Default) {
        // A blank or whitespace-only note is stored as null, which clears it.
        db.focusSessionQueries.updateNote(note?.takeIf { it.isNotBlank() }, nowMillis(), id)
    }

    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        // The same instant t fills both timestamps of the soft delete.
        val t = nowMillis(); db.focusSessionQueries.softDelete(t, t, id)
    }
}
