/*
 * Does for finance categories what the account repository does for accounts: Flow reads that emit
 * again when the table changes, and suspend writes run on Dispatchers.Default and stamped with
 * nowMillis(). observeByType narrows the list to rows of one type string.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Finance_category
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class FinanceCategoryRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Finance_category>> =
        db.financeCategoryQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByType(type: String): Flow<List<Finance_category>> =
        db.financeCategoryQueries.selectByType(type).asFlow().mapToList(Dispatchers.Default)

    /**
     * Returns the id, which is made with the "fc" prefix on each call unless the caller supplies
     * one.
     */
    suspend fun create(
        name: String,
        type: String,
        icon: String,
        color: String,
        isDefault: Boolean = false,
        orderIndex: Long = 0,
        id: String = newId("fc"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The Boolean flag is stored as 1 or 0 because the generated query takes a Long for
        // is_default.
        db.financeCategoryQueries.insert(
            id = id, name = name, type = type, icon = icon, color = color,
            is_default = if (isDefault) 1L else 0L, order_index = orderIndex,
            created_at = now, updated_at = now,
        )
        id
    }

    /**
     * is_default is left unchanged; only name, type, icon, color, order_index and updated_at are
     * rewritten.
     */
    suspend fun update(
        id: String, name: String, type: String, icon: String, color: String, orderIndex: Long,
    ): Unit = withContext(Dispatchers.Default) {
        db.financeCategoryQueries.update(
            name = name, type = type, icon = icon, color = color,
            order_index = orderIndex, updated_at = nowMillis(), id = id,
        )
    }

    /**
     * Instead of deleting the row, gives one shared timestamp to both of the query's time
     * arguments.
     */
    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.financeCategoryQueries.softDelete(now, now, id)
    }
}
