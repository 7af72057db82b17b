/*
 * Wraps the generated project queries of TeddDatabase. Read methods turn SQLDelight queries into
 * flows that emit again whenever the underlying tables change, mapping rows on
 * Dispatchers.Default. Write methods are suspend functions that move to Dispatchers.Default, stamp
 * rows with nowMillis() and run one generated statement each. Creation returns the inserted id,
 * which update, linkObjective and softDelete take to find the row. Deletion goes through a
 * softDelete query with timestamps rather than a row removal.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Project
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class ProjectRepository(private val db: TeddDatabase) {

    /**
     * Emits the full list on collection and again after each change to the queried tables; mapping
     * runs on Dispatchers.Default, not the collector's thread.
     */
    fun observeAll(): Flow<List<Project>> =
        db.projectQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByOrganization(organizationId: String): Flow<List<Project>> =
        db.projectQueries.selectByOrganization(organizationId)
            .asFlow().mapToList(Dispatchers.Default)

    /** Projects linked to the given objective. */
    fun observeByObjective(objectiveId: String): Flow<List<Project>> =
        db.projectQueries.selectByObjective(objectiveId)
            .asFlow().mapToList(Dispatchers.Default)

    /**
     * Emits null while no row matches the id, and a new value whenever the row changes.
     */
    fun observeById(id: String): Flow<Project?> =
        db.projectQueries.selectById(id)
            .asFlow().mapToOneOrNull(Dispatchers.Default)

    /**
     * The id defaults to a fresh newId("proj") value, but a caller may pass its own; whichever is
     * used is the value returned.
     */
    suspend fun create(
        organizationId: String,
        name: String,
        color: String,
        icon: String,
        objectiveId: String? = null,
        description: String? = null,
        objectives: String? = null,
        orderIndex: Long = 0,
        id: String = newId("proj"),
    ): String = withContext(Dispatchers.Default) {
        // A single clock read, so a new row's created_at equals its updated_at.
        val ts = nowMillis()
        db.projectQueries.insert(
            id = id,
            organization_id = organizationId,
            objective_id = objectiveId,
            name = name,
            description = description,
            objectives = objectives,
            color = color,
            icon = icon,
            order_index = orderIndex,
            created_at = ts,
            updated_at = ts,
        )
        id
    }

    /**
     * Takes every field rather than only the changed ones, so a caller editing one field must
     * first read the row, for example from observeById, and pass the other values back unchanged.
     */
    suspend fun update(
        id: String,
        organizationId: String,
        objectiveId: String?,
        name: String,
        description: String?,
        objectives: String?,
        color: String,
        icon: String,
        orderIndex: Long,
    ): Unit = withContext(Dispatchers.Default) {
        // Every column is overwritten, so passing null for objectiveId, description or objectives
        // clears them; updated_at is always refreshed.
        db.projectQueries.update(
            organization_id = organizationId,
            objective_id = objectiveId,
            name = name,
            description = description,
            objectives = objectives,
            color = color,
            icon = icon,
            order_index = orderIndex,
            updated_at = nowMillis(),
            id = id,
        )
    }

    /** Sets or clears the project's objective link. */
    suspend fun linkObjective(projectId: String, objectiveId: String?): Unit =
        withContext(Dispatchers.Default) {
            // Arguments are positional: the objective id or null, then the current time, then the
            // project id.
            db.projectQueries.linkObjective(objectiveId, nowMillis(), projectId)
        }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        // One clock read feeds both timestamp arguments of softDelete, so the two stored times are
        // identical.
        val ts = nowMillis()
        db.projectQueries.softDelete(ts, ts, id)
    }
}
