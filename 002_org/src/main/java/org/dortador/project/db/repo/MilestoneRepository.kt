/*
 * Wraps the generated milestone queries. The observe methods turn a query into a Flow that re-runs
 * and maps rows on Dispatchers.Default whenever the table changes. Each suspend writer runs on
 * Dispatchers.Default and stamps rows with nowMillis(). reorderInObjective moves one milestone in
 * memory, then writes back only changed positions.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull

import com.valriza.db.Milestone
import com.valriza.db.TeddDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class MilestoneRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Milestone>> =
        db.milestoneQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByObjective(objectiveId: String): Flow<List<Milestone>> =
        db.milestoneQueries.selectByObjective(objectiveId).asFlow().mapToList(Dispatchers.Default)

    fun observeById(id: String): Flow<Milestone?> =
        db.milestoneQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    suspend fun create(
        objectiveId: String,
        title: String,
        description: String? = null,
        deadline: String? = null,
        progress: Long = 0L,
        orderIndex: Long = 0L,
        id: String = newId("ms"),
    ): String = withContext(Dispatchers.Default) {
        // A single timestamp keeps created_at and updated_at equal on a new row.
        val t = nowMillis()
        db.milestoneQueries.insert(
            id = id,
            objective_id = objectiveId,
            title = title,
            description = description,
            deadline = deadline,
            progress = progress,
            order_index = orderIndex,
            created_at = t,
            updated_at = t,
        )
        // Returns the caller's id, or the newId("ms") default when none was passed.
        id
    }

    /** 編輯里程碑內容 */
    suspend fun update(
        id: String,
        title: String,
        description: String?,
        deadline: String?,
        progress: Long,
        orderIndex: Long,
    ) = withContext(Dispatchers.Default) {
        db.milestoneQueries.update(title, description, deadline, progress, orderIndex, nowMillis(), id)
    }

    /** 更新里程碑進度。 */
    suspend fun updateProgress(id: String, progress: Long) = withContext(Dispatchers.Default) {
        db.milestoneQueries.updateProgress(progress, nowMillis(), id)
    }

    /** 軟刪除里程碑 */
    suspend fun softDelete(id: String) = withContext(Dispatchers.Default) {
        val t = nowMillis()
        // The same instant is bound to both timestamp parameters so they match.
        db.milestoneQueries.softDelete(t, t, id)
    }

    /**
     * 在同一個 Objective 內將里程碑從 [fromIndex] 移到 [toIndex]，重新壓實 order_index。
     *
     * 只有 [objectiveId] 對應的列會被更新。
     */
    suspend fun reorderInObjective(
        objectiveId: String,
        fromIndex: Int,
        toIndex: Int,
    ) = withContext(Dispatchers.Default) {
        // Equal indexes move nothing, so the read is skipped.
        if (fromIndex == toIndex) return@withContext
        val list = db.milestoneQueries.selectByObjective(objectiveId).executeAsList()
        // An out-of-range source leaves the order untouched, as does any index when the objective
        // has no milestones.
        if (fromIndex !in list.indices) return@withContext
        // A destination past either end lands at that end: with three items, 7 becomes 2 and -1
        // becomes 0.
        val clampedTo = toIndex.coerceIn(0, list.lastIndex)
        val mutable = list.toMutableList()
        val item = mutable.removeAt(fromIndex)
        mutable.add(clampedTo, item)
        val now = nowMillis()
        // Slots are renumbered 0..n-1 in list order: moving 0 to 2 in A,B,C gives B,C,A. Only rows
        // whose stored order_index differs are updated, all with one timestamp.
        mutable.forEachIndexed { i, m ->
            if (m.order_index != i.toLong())
                db.milestoneQueries.updateOrder(i.toLong(), now, m.id)
        }
    }
}
