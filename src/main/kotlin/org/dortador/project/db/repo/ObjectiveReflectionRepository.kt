/*
 * Stores numbered reflections for each objective. record reads existing rows to pick the next
 * attempt number before inserting, observeByObjective streams an objective's rows as a re-emitting
 * list, and softDelete hands a row id to the softDelete query.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Objective_reflection
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class ObjectiveReflectionRepository(private val db: TeddDatabase) {

    fun observeByObjective(objectiveId: String): Flow<List<Objective_reflection>> =
        db.objectiveReflectionQueries.selectByObjective(objectiveId)
            .asFlow().mapToList(Dispatchers.Default)

    /**
     * Returns the attempt number it assigned: existing attempts 1 and 3 yield 4, and no rows yield
     * 1.
     */
    suspend fun record(objectiveId: String, text: String, missedDeadline: String?): Long = withContext(Dispatchers.Default) {
        // Next attempt number is one past the highest recorded for this objective, starting at 1
        val next = (db.objectiveReflectionQueries.selectByObjective(objectiveId)
            .executeAsList().maxOfOrNull { it.attempt } ?: 0L) + 1L
        val now = nowMillis()
        // One timestamp fills both time parameters, so a new row's two times match.
        db.objectiveReflectionQueries.insert(newId("refl"), objectiveId, next, text, missedDeadline, now, now)
        next
    }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The current time fills two parameters, followed by the row id.
        db.objectiveReflectionQueries.softDelete(now, now, id)
    }
}
