/*
 * Wraps SQLDelight queries for a vault row that holds a wrapped key with its KDF parameters, and
 * for the items stored under that vault. Reads are Flows that re-run their query on each change
 * notification and map rows on Dispatchers.Default. Writes are suspend functions that switch to
 * Dispatchers.Default and take timestamps from nowMillis().
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Relation_item
import com.valriza.db.Relation_vault
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/** Relation Vault data access. */
class RelationRepository(private val db: TeddDatabase) {

    /** Emits the first vault row, or null when there is none. */
    fun observeVault(): Flow<Relation_vault?> =
        db.relationVaultQueries.selectAll().asFlow().mapToList(Dispatchers.Default).map { it.firstOrNull() }

    /**
     * Re-emits the whole item list for vaultId each time the query is notified of a change.
     */
    fun observeItems(vaultId: String): Flow<List<Relation_item>> =
        db.relationItemQueries.selectByVault(vaultId).asFlow().mapToList(Dispatchers.Default)

    /** Creates a vault row and returns its id. */
    suspend fun createVault(wrappedKey: String, kdf: String): String = withContext(Dispatchers.Default) {
        val id = newId("rv")
        // Passed twice, so both timestamp arguments of the new row start equal.
        val now = nowMillis()
        db.relationVaultQueries.insert(id, wrappedKey, kdf, now, now)
        id
    }

    /** Stores a newly wrapped key and its KDF parameters for the vault. */
    suspend fun rewrap(vaultId: String, wrappedKey: String, kdf: String) = withContext(Dispatchers.Default) {
        db.relationVaultQueries.rewrap(wrappedKey, kdf, nowMillis(), vaultId)
    }

    /**
     * Callers may supply their own id; otherwise a fresh "ri" id is made on each call.
     */
    suspend fun addItem(vaultId: String, payload: String, id: String = newId("ri")): String =
        withContext(Dispatchers.Default) {
            val now = nowMillis()
            db.relationItemQueries.insert(id, vaultId, payload, now, now)
            id
        }

    suspend fun updateItem(id: String, payload: String) = withContext(Dispatchers.Default) {
        db.relationItemQueries.updatePayload(payload, nowMillis(), id)
    }

    suspend fun deleteItems(ids: Collection<String>) = withContext(Dispatchers.Default) {
        // The time is read once, so every row in this call gets the same stamp, and the
        // transaction applies the updates as one unit.
        val now = nowMillis()
        db.transaction { ids.forEach { db.relationItemQueries.softDelete(now, now, it) } }
    }
}
