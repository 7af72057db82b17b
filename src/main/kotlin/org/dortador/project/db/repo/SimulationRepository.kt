/*
 * Manages named simulations and their ordered lines in a SQLDelight database. The observe methods
 * return flows that re-run their select queries when the tables change. Write methods run on
 * Dispatchers.Default and stamp timestamps from nowMillis. New simulations and lines get an
 * order_index one past the current maximum, and moveLine renumbers a simulation's lines to
 * positions 0 to n-1. Deletion goes through soft-delete queries, and deleting a simulation
 * soft-deletes its lines in the same transaction.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class SimulationRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Simulation>> =
        db.simulationQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeAllLines(): Flow<List<Simulation_line>> =
        db.simulationLineQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun linesOf(simulationId: String): List<Simulation_line> =
        db.simulationLineQueries.selectBySimulation(simulationId).executeAsList()

    suspend fun create(name: String, note: String? = null, id: String = newId("sim")): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // With no rows, maxOfOrNull gives null, so -1 + 1 yields order 0; if the highest existing
        // index is 4, the new simulation gets 5.
        val nextOrder = (db.simulationQueries.selectAll().executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        db.simulationQueries.insert(id, name, note, nextOrder, now, now)
        id
    }

    suspend fun rename(id: String, name: String, note: String?) = withContext(Dispatchers.Default) {
        db.simulationQueries.update(name, note, nowMillis(), id)
        Unit
    }

    suspend fun duplicate(sourceId: String, newName: String): String? = withContext(Dispatchers.Default) {
        val src = db.simulationQueries.selectById(sourceId).executeAsOneOrNull() ?: return@withContext null
        val id = create(newName, src.note)
        val now = nowMillis()
        db.transaction {
            // Copies get fresh ids and are numbered by their list position, so source indices 0,
            // 3, 7 become 0, 1, 2.
            linesOf(sourceId).forEachIndexed { i, l ->
                db.simulationLineQueries.insert(newId("sl"), id, l.label, l.expression, i.toLong(), now, now)
            }
        }
        id
    }

    suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            // Both queries receive the same now value, so the simulation and its lines carry
            // identical deletion timestamps.
            db.simulationLineQueries.softDeleteForSimulation(now, now, id)
            db.simulationQueries.softDelete(now, now, id)
        }
    }

    // ----- Lines -----

    suspend fun addLine(simulationId: String, label: String, expression: String, id: String = newId("sl")): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Uses the same max-plus-one rule as create, but counts only this simulation's lines.
        val nextOrder = (linesOf(simulationId).maxOfOrNull { it.order_index } ?: -1L) + 1L
        db.simulationLineQueries.insert(id, simulationId, label, expression, nextOrder, now, now)
        id
    }

    suspend fun updateLine(id: String, label: String, expression: String) = withContext(Dispatchers.Default) {
        db.simulationLineQueries.update(label, expression, nowMillis(), id)
        Unit
    }

    suspend fun deleteLine(id: String) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.simulationLineQueries.softDelete(now, now, id)
        Unit
    }

    suspend fun moveLine(id: String, delta: Int) = withContext(Dispatchers.Default) {
        val l = db.simulationLineQueries.selectByIdAnyState(id).executeAsOneOrNull() ?: return@withContext
        val items = linesOf(l.simulation_id).toMutableList()
        val idx = items.indexOfFirst { it.id == id }
        // If the line is not among linesOf's results, idx is -1 and nothing changes.
        if (idx < 0) return@withContext
        // The target is clamped to the list bounds: with 5 lines at idx 1, a delta of -3 gives 0
        // and +10 gives 4. Moving the first line up clamps back to idx and returns early.
        val target = (idx + delta).coerceIn(0, items.lastIndex)
        if (target == idx) return@withContext
        val moved = items.removeAt(idx)
        items.add(target, moved)
        val now = nowMillis()
        db.transaction {
            items.forEachIndexed { i, x ->
                if (x.order_index != i.toLong()) {
                    db.simulationLineQueries.setOrder(i.toLong(), now, x.id)
                }
            }
        }
    }
}
