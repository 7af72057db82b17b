/*
 * Wraps the generated SQLDelight queries for keychains and their items in coroutine-friendly
 * calls. Reads are Flows that re-run their query and emit a fresh list whenever the underlying
 * table changes, mapped on Dispatchers.Default. Writes are suspend functions that switch to
 * Dispatchers.Default before touching the database, and each one stamps a time from nowMillis.
 * Deletions mark rows with deleted_at and updated_at rather than removing them. New keychains and
 * items get an order_index one past the current maximum.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Keychain_item
import com.valriza.db.Keychain
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Persists keychains and their items. Only stores the wrapped key, KDF parameters and
 * item payloads it is given.
 */
class KeychainRepository(private val db: TeddDatabase) {

    fun observeKeychains(): Flow<List<Keychain>> =
        db.keychainQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeItems(keychainId: String): Flow<List<Keychain_item>> =
        db.keychainItemQueries.selectByKeychain(keychainId).asFlow().mapToList(Dispatchers.Default)

    suspend fun createKeychain(
        name: String,
        wrappedKey: String,
        kdf: String,
        icon: String = "lock",
        color: String = "#6F7D8C",
        id: String = newId("kc"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Appends after the highest existing order_index (0 when there are none).
        val next = (db.keychainQueries.selectAll().executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        // The trimmed name is stored, and the same timestamp is passed for both time arguments.
        db.keychainQueries.insert(id, name.trim(), icon, color, wrappedKey, kdf, next, now, now)
        id
    }

    suspend fun renameKeychain(id: String, name: String): Unit = withContext(Dispatchers.Default) {
        db.keychainQueries.rename(name.trim(), nowMillis(), id)
    }

    /** Replaces this keychain's wrapped key and KDF parameters; items are untouched. */
    suspend fun rewrapKeychain(id: String, wrappedKey: String, kdf: String): Unit = withContext(Dispatchers.Default) {
        db.keychainQueries.rewrap(wrappedKey, kdf, nowMillis(), id)
    }

    suspend fun deleteKeychain(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Both soft deletes share one timestamp and run in one transaction, so the items and their
        // keychain are marked deleted together or not at all.
        db.transaction {
            db.keychainItemQueries.softDeleteByKeychain(deleted_at = now, updated_at = now, keychain_id = id)
            db.keychainQueries.softDelete(deleted_at = now, updated_at = now, id = id)
        }
    }

    suspend fun createItem(
        keychainId: String,
        payload: String,
        id: String = newId("ki"),
    ): String = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // Appends after the highest existing order_index in this keychain (0 when empty).
        val next = (db.keychainItemQueries.selectByKeychain(keychainId).executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
        db.keychainItemQueries.insert(id, keychainId, payload, next, now, now)
        id
    }

    suspend fun updateItem(id: String, payload: String): Unit = withContext(Dispatchers.Default) {
        db.keychainItemQueries.updatePayload(payload, nowMillis(), id)
    }

    suspend fun deleteItem(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The row stays in the table, with deleted_at and updated_at set to the same timestamp.
        db.keychainItemQueries.softDelete(deleted_at = now, updated_at = now, id = id)
    }
}
