/*
 * Exposes organizations as Flows that update on change, and offers suspend create, update and
 * soft-delete writes that each run on Dispatchers.Default with a nowMillis() timestamp.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Organization
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class OrganizationRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Organization>> =
        db.organizationQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * Emits null when no organization has this id.
     */
    fun observeById(id: String): Flow<Organization?> =
        db.organizationQueries.selectById(id)
            .asFlow()
            .mapToOneOrNull(Dispatchers.Default)

    /**
     * color and icon have no defaults, so every new organization must be given both.
     */
    suspend fun create(
        name: String,
        color: String,
        icon: String,
        description: String? = null,
        orderIndex: Long = 0L,
        id: String = newId("org"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Positional: description sits between name and color here, unlike in the parameter list,
        // and now fills both timestamp slots.
        db.organizationQueries.insert(id, name, description, color, icon, orderIndex, now, now)
        id
    }

    suspend fun update(
        id: String,
        name: String,
        description: String?,
        color: String,
        icon: String,
        orderIndex: Long,
    ) {
        withContext(Dispatchers.Default) {
            // id is passed last, after the timestamp, to match the query's order.
            db.organizationQueries.update(
                name,
                description,
                color,
                icon,
                orderIndex,
                nowMillis(),
                id,
            )
        }
    }

    suspend fun softDelete(id: String) {
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            // One timestamp is used for both of the first two arguments so they match exactly.
            db.organizationQueries.softDelete(now, now, id)
        }
    }
}
