/*
 * Exposes categories as live SQLDelight flows that emit again when the table changes, and writes
 * them through suspend methods that run on Dispatchers.Default and stamp each change with
 * nowMillis().
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Category
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Categories with their colors and icon names.
 * Colors/icons are stored as plain strings.
 */
class CategoryRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Category>> =
        db.categoryQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * Emits null instead of failing when no row matches the id.
     */
    fun observeById(id: String): Flow<Category?> =
        db.categoryQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    /**
     * The id default is evaluated on each call, so every create gets a fresh "cat" id unless the
     * caller passes one; the id actually inserted is returned.
     */
    suspend fun create(
        name: String,
        color: String,
        icon: String,
        orderIndex: Long = 0,
        id: String = newId("cat"),
    ): String = withContext(Dispatchers.Default) {
        // One clock read fills both timestamp arguments, so they always match on a new row.
        val now = nowMillis()
        db.categoryQueries.insert(id, name, color, icon, orderIndex, now, now)
        id
    }

    suspend fun update(id: String, name: String, color: String, icon: String, orderIndex: Long): Unit =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.categoryQueries.update(name, color, icon, orderIndex, now, id)
        }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The single timestamp fills both time parameters of the soft-delete query.
        db.categoryQueries.softDelete(now, now, id)
    }

    suspend fun restore(id: String): Unit = withContext(Dispatchers.Default) {
        db.categoryQueries.restore(nowMillis(), id)
    }
}
