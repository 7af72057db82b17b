/*
 * Wraps the objective queries in a repository: the observe methods turn selects into Flows that
 * re-run the query on Dispatchers.Default whenever SQLDelight reports a change, and the suspend
 * writers run each write on the same dispatcher. Every write is stamped with nowMillis().
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Objective
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class ObjectiveRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Objective>> =
        db.objectiveQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * Emits null rather than failing when no row has this id, and emits again if the row later
     * appears or changes.
     */
    fun observeById(id: String): Flow<Objective?> =
        db.objectiveQueries.selectById(id)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)

    fun observeByCategory(categoryId: String): Flow<List<Objective>> =
        db.objectiveQueries.selectByCategory(categoryId)
            .asFlow()
            .mapToList(Dispatchers.Default)

    fun observeByStatus(status: String): Flow<List<Objective>> =
        db.objectiveQueries.selectByStatus(status)
            .asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * Returns the id it inserted, so a caller that relies on the newId("obj") default still learns
     * which row was created.
     */
    suspend fun create(
        title: String,
        categoryId: String? = null,
        description: String? = null,
        motivation: String? = null,
        deadline: String? = null,
        year: Long? = null,
        status: String = "active",
        progressManual: Long = 0L,
        id: String = newId("obj"),
    ): String = withContext(Dispatchers.Default) {
        // Read once so that both timestamp arguments of the insert get the same value.
        val now = nowMillis()
        // The arguments are positional and follow the query's order, not this method's: id comes
        // first, then categoryId before title.
        db.objectiveQueries.insert(
            id, categoryId, title, description, motivation,
            deadline, year, status, progressManual, now, now,
        )
        id
    }

    suspend fun update(
        objectiveId: String,
        categoryId: String?,
        title: String,
        description: String?,
        motivation: String?,
        deadline: String?,
        year: Long?,
        status: String,
        progressManual: Long,
    ) {
        withContext(Dispatchers.Default) {
            // objectiveId goes last, after the fresh timestamp, because that is the query's
            // parameter order.
            db.objectiveQueries.update(
                categoryId, title, description, motivation,
                deadline, year, status, progressManual, nowMillis(), objectiveId,
            )
        }
    }

    suspend fun updateProgress(id: String, progress: Long) {
        withContext(Dispatchers.Default) {
            db.objectiveQueries.updateProgress(progress, nowMillis(), id)
        }
    }

    suspend fun softDelete(id: String) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            // One reading of the clock fills both of the first two parameters, so they cannot
            // differ by a tick.
            db.objectiveQueries.softDelete(now, now, id)
        }
    }

    suspend fun restore(id: String) {
        withContext(Dispatchers.Default) {
            db.objectiveQueries.restore(nowMillis(), id)
        }
    }
}
