/*
 * Wraps the generated milestone queries of TeddDatabase. Reads are flows that run the query again
 * and emit a new result when it is notified of changes. Writes are suspend functions that run on
 * Dispatchers.Default and stamp a millisecond time from nowMillis. Creation inserts the row and
 * then applies a start date with a second statement, but only when one is given. Reordering loads
 * an objective's milestones, moves one in memory and rewrites every position inside one
 * transaction.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull

import com.valriza.db.Milestone
import com.valriza.db.TeddDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class MilestoneRepository(private val db: TeddDatabase) {
    /**
     * Each emission runs the query and maps its rows on Dispatchers.Default.
     */
    fun observeAll(): Flow<List<Milestone>> =
        db.milestoneQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByObjective(objectiveId: String): Flow<List<Milestone>> =
        db.milestoneQueries.selectByObjective(objectiveId).asFlow().mapToList(Dispatchers.Default)

    /**
     * Emits null when no row matches the id.
     */
    fun observeById(id: String): Flow<Milestone?> =
        db.milestoneQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    /**
     * Returns the id that was used, which is a fresh newId("ms") value unless the caller passes
     * one.
     */
    suspend fun create(
        objectiveId: String,
        title: String,
        description: String? = null,
        deadline: String? = null,
        progressManual: Long = 0,
        position: Long = 0,
        id: String = newId("ms"),
        startDate: String? = null
    ): String = withContext(Dispatchers.Default) {
        // One timestamp is taken and passed twice, so both time arguments of the insert are
        // identical.
        val now = nowMillis()
        db.milestoneQueries.insert(id, objectiveId, title, description, deadline, progressManual, position, now, now)
        // start_date se setea con una query separada.
        if (startDate != null) db.milestoneQueries.setStartDate(startDate, id)
        id
    }

    /** Actualiza start_date y deadline en una sola operación. */
    suspend fun setDates(id: String, startDate: String?, deadline: String?): Unit = withContext(Dispatchers.Default) {
        db.milestoneQueries.updateDates(startDate, deadline, nowMillis(), id)
    }

    /** Update atómico de los campos editables del hito. */
    suspend fun update(
        milestoneId: String,
        title: String,
        description: String?,
        deadline: String?,
        progressManual: Long,
        position: Long,
    ): Unit = withContext(Dispatchers.Default) {
        db.milestoneQueries.update(
            title,
            description,
            deadline,
            progressManual,
            position,
            nowMillis(),
            milestoneId,
        )
    }

    suspend fun updateProgress(id: String, progress: Long): Unit = withContext(Dispatchers.Default) {
        db.milestoneQueries.updateProgress(progress, nowMillis(), id)
    }

    /** Soft delete de un milestone por id. */
    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        // The same instant fills both timestamp arguments of softDelete.
        val now = nowMillis()
        db.milestoneQueries.softDelete(now, now, id)
    }

    /** Mueve un milestone de fromIndex a toIndex y persiste el reordenamiento
     *  reescribiendo order_index. */
    suspend fun reorderInObjective(objectiveId: String, fromIndex: Int, toIndex: Int): Unit =
        withContext(Dispatchers.Default) {
            // Loading and renumbering inside one transaction applies all the new positions
            // together.
            db.transaction {
                val list = db.milestoneQueries.selectByObjective(objectiveId).executeAsList().toMutableList()
                // Equal indices, an empty list or an out-of-range index end the transaction
                // without writing anything.
                if (fromIndex == toIndex || fromIndex !in list.indices || toIndex !in list.indices) return@transaction
                val now = nowMillis()
                // Example: [A, B, C] with fromIndex 0 and toIndex 2 becomes [B, C], then [B, C,
                // A].
                val moved = list.removeAt(fromIndex)
                list.add(toIndex, moved)
                // Each milestone gets its list index as its order, so positions become 0 to n-1
                // with no gaps, all stamped with one timestamp.
                list.forEachIndexed { idx, milestone ->
                    db.milestoneQueries.updateOrder(idx.toLong(), now, milestone.id)
                }
            }
        }
}
