/*
 * Maps generic sync operations onto the `keychain` and `keychain_item` tables, choosing the
 * generated query set by `EntityKind`. Local rows go out through `keychainRow`/`itemRow` as
 * `RemoteRow` values, with id, timestamps and deletion state kept apart from a payload map.
 * Incoming rows go back in through `insertFromRemote`/`updateFromRemote`, which read those same
 * payload keys. Any other entity kind reaches `notMine` and throws.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Keychain
import com.valriza.db.Keychain_item
import com.valriza.db.TeddDatabase

/**
 * Adaptateurs de synchronisation des tables `keychain` et `keychain_item`.
 */
object VaultSyncOps {

    /**
     * Returns the query without running it, unlike `selectDirty`, which runs the same query and
     * converts its rows.
     */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        EntityKind.Keychain -> db.keychainQueries.selectDirty()
        EntityKind.KeychainItem -> db.keychainItemQueries.selectDirty()
        else -> notMine(entity)
    }

    /**
     * Each dirty row is converted into a `RemoteRow` so the caller can treat both tables the same
     * way.
     */
    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.Keychain -> db.keychainQueries.selectDirty().executeAsList().map { keychainRow(it) }
        EntityKind.KeychainItem -> db.keychainItemQueries.selectDirty().executeAsList().map { itemRow(it) }
        else -> notMine(entity)
    }

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.Keychain -> db.keychainQueries.selectAll().executeAsList().map { keychainRow(it) }
        EntityKind.KeychainItem -> db.keychainItemQueries.selectAll().executeAsList().map { itemRow(it) }
        else -> notMine(entity)
    }

    /**
     * The pushed `updatedAt` is passed along with the id, and `syncedAt` is passed as the first
     * argument, matching the generated query's parameter order.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        when (entity) {
            EntityKind.Keychain -> db.keychainQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.KeychainItem -> db.keychainItemQueries.markSynced(syncedAt, id, updatedAt)
            else -> notMine(entity)
        }
    }

    /**
     * Only `is_deleted == 1L` counts as deleted; any other stored value reads as live. Returns
     * null when no row has this id.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        EntityKind.Keychain ->
            db.keychainQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.KeychainItem ->
            db.keychainItemQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        else -> notMine(entity)
    }

    /**
     * Each payload field that `str`/`long` returns as null falls back to a fixed default.
     */
    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.Keychain -> db.keychainQueries.insert(
                id = row.id,
                name = p.str("name") ?: "Trousseau",
                icon = p.str("icon") ?: "lock",
                color = p.str("color") ?: "#22508A",
                wrapped_key = p.str("wrapped_key") ?: "",
                kdf = p.str("kdf") ?: "{}",
                order_index = p.long("order_index") ?: 0L,
                created_at = p.long("created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
            )
            EntityKind.KeychainItem -> db.keychainItemQueries.insert(
                id = row.id,
                keychain_id = p.str("keychain_id") ?: "",
                payload = p.str("payload") ?: "",
                order_index = p.long("order_index") ?: 0L,
                created_at = p.long("created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
            )
            else -> notMine(entity)
        }
    }

    /**
     * Takes the same defaults as `insertFromRemote`, but passes no `created_at`, so the generated
     * update cannot change the creation time.
     */
    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.Keychain -> db.keychainQueries.updateFromRemote(
                name = p.str("name") ?: "Trousseau",
                icon = p.str("icon") ?: "lock",
                color = p.str("color") ?: "#22508A",
                wrapped_key = p.str("wrapped_key") ?: "",
                kdf = p.str("kdf") ?: "{}",
                order_index = p.long("order_index") ?: 0L,
                updated_at = row.updatedAt,
                id = row.id,
            )
            EntityKind.KeychainItem -> db.keychainItemQueries.updateFromRemote(
                keychain_id = p.str("keychain_id") ?: "",
                payload = p.str("payload") ?: "",
                order_index = p.long("order_index") ?: 0L,
                updated_at = row.updatedAt,
                id = row.id,
            )
            else -> notMine(entity)
        }
    }

    /**
     * The deletion time comes from the caller, not from `row.deletedAt`. The row's `updatedAt` is
     * stored as well.
     */
    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        when (entity) {
            EntityKind.Keychain -> db.keychainQueries.softDelete(deletedAt, row.updatedAt, row.id)
            EntityKind.KeychainItem -> db.keychainItemQueries.softDelete(deletedAt, row.updatedAt, row.id)
            else -> notMine(entity)
        }
    }

    /**
     * Passes only the remote `updatedAt` and the id. Whether a row that is not deleted is affected
     * depends on the generated `restore` query.
     */
    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.Keychain -> db.keychainQueries.restore(row.updatedAt, row.id)
            EntityKind.KeychainItem -> db.keychainItemQueries.restore(row.updatedAt, row.id)
            else -> notMine(entity)
        }
    }

    /**
     * The payload keys match the keys read by `insertFromRemote`/`updateFromRemote`, so a row
     * converted here can be written back unchanged. The deletion fields stay outside the payload.
     */
    private fun keychainRow(row: Keychain): RemoteRow = RemoteRow(
        id = row.id,
        updatedAt = row.updated_at,
        isDeleted = row.is_deleted == 1L,
        deletedAt = row.deleted_at,
        payload = mapOf(
            "name" to row.name,
            "icon" to row.icon,
            "color" to row.color,
            "wrapped_key" to row.wrapped_key,
            "kdf" to row.kdf,
            "order_index" to row.order_index,
            "created_at" to row.created_at,
        ),
    )

    /**
     * Same layout as `keychainRow`, with `keychain_id` linking the item to its keychain.
     */
    private fun itemRow(row: Keychain_item): RemoteRow = RemoteRow(
        id = row.id,
        updatedAt = row.updated_at,
        isDeleted = row.is_deleted == 1L,
        deletedAt = row.deleted_at,
        payload = mapOf(
            "keychain_id" to row.keychain_id,
            "payload" to row.payload,
            "order_index" to row.order_index,
            "created_at" to row.created_at,
        ),
    )

    /**
     * Returning `Nothing` lets the `else` branches type-check in every expression-bodied `when`.
     * `error` throws `IllegalStateException`, with a message that names the table.
     */
    private fun notMine(entity: EntityKind): Nothing =
        error("${entity.tableName} n'est pas une entité du trousseau")
}
