/*
 * Keeps a time-stamped log of progress values for each objective, offering a live list flow, a
 * lookup of the latest entry and an append, with database work run on Dispatchers.Default.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Objective_progress_history
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class ObjectiveProgressHistoryRepository(private val db: TeddDatabase) {

    fun observeByObjective(objectiveId: String): Flow<List<Objective_progress_history>> =
        db.objectiveProgressHistoryQueries.selectByObjective(objectiveId)
            .asFlow().mapToList(Dispatchers.Default)

    /**
     * Returns null when the objective has no entries; which row counts as latest is decided by the
     * selectLatestForObjective query.
     */
    suspend fun latest(objectiveId: String): Objective_progress_history? = withContext(Dispatchers.Default) {
        db.objectiveProgressHistoryQueries.selectLatestForObjective(objectiveId).executeAsOneOrNull()
    }

    /**
     * recordedAt defaults to the current time, but callers may pass their own; each row gets a
     * fresh id with the "oph" prefix.
     */
    suspend fun append(objectiveId: String, progress: Long, recordedAt: Long = nowMillis()): Unit = withContext(Dispatchers.Default) {
        db.objectiveProgressHistoryQueries.insert(newId("oph"), objectiveId, progress, recordedAt)
    }
}
