/*
 * Stores per-project statuses in TeddDatabase with the same split as the project repository:
 * observe methods return live query flows mapped on Dispatchers.Default, and suspend writes run on
 * Dispatchers.Default with nowMillis() timestamps. Each status belongs to one project id and
 * carries an order index and a terminal flag stored as 1L or 0L.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.ProjectStatus
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class ProjectStatusRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<ProjectStatus>> =
        db.projectStatusQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByProject(projectId: String): Flow<List<ProjectStatus>> =
        db.projectStatusQueries.selectByProject(projectId)
            .asFlow().mapToList(Dispatchers.Default)

    /** The project's terminal status, or null if none. */
    suspend fun terminalForProject(projectId: String): ProjectStatus? =
        withContext(Dispatchers.Default) {
            // executeAsOneOrNull returns null when no row matches and throws when the query yields
            // more than one, so a project is expected to have at most one terminal status.
            db.projectStatusQueries.terminalForProject(projectId).executeAsOneOrNull()
        }

    suspend fun create(
        projectId: String,
        name: String,
        color: String,
        orderIndex: Long,
        isTerminal: Boolean = false,
        id: String = newId("st"),
    ): String = withContext(Dispatchers.Default) {
        // A single clock read, so created_at equals updated_at on a new status.
        val ts = nowMillis()
        db.projectStatusQueries.insert(
            id = id,
            project_id = projectId,
            name = name,
            color = color,
            order_index = orderIndex,
            is_terminal = if (isTerminal) 1L else 0L,
            created_at = ts,
            updated_at = ts,
        )
        id
    }

    suspend fun update(id: String, name: String, color: String, orderIndex: Long, isTerminal: Boolean): Unit =
        withContext(Dispatchers.Default) {
            // project_id is not among the updated columns, so a status stays with the project it
            // was created for; isTerminal maps to 1L or 0L as in create.
            db.projectStatusQueries.update(
                name = name,
                color = color,
                order_index = orderIndex,
                is_terminal = if (isTerminal) 1L else 0L,
                updated_at = nowMillis(),
                id = id,
            )
        }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        // Both timestamp arguments get the same reading.
        val ts = nowMillis()
        db.projectStatusQueries.softDelete(ts, ts, id)
    }
}
