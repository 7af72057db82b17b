/*
 * Routes each sync operation for the relation vault and its items to the matching SQLDelight
 * queries: the vault queries for EntityKind.RelationVault and the item queries for every other
 * kind. Outgoing data is read as dirty or full row lists and turned into RemoteRow values with a
 * payload map. Incoming RemoteRow values are written back through insert, update, soft delete or
 * restore, with each field read from the payload and given a default when absent.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Relation_item
import com.valriza.db.Relation_vault
import com.valriza.db.TeddDatabase

/**
 * Le câblage de la synchronisation pour les entités du coffre : [EntityKind.RelationVault] vers les requêtes
 * du coffre, tout autre type vers celles des items du coffre.
 */
object RelationSyncOps {
    /**
     * Hands back the unexecuted query, while selectDirty below runs the same query and converts
     * its rows.
     */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        EntityKind.RelationVault -> db.relationVaultQueries.selectDirty()
        else -> db.relationItemQueries.selectDirty()
    }

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.RelationVault -> db.relationVaultQueries.selectDirty().executeAsList().map { it.toRemote() }
        else -> db.relationItemQueries.selectDirty().executeAsList().map { it.toRemote() }
    }

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.RelationVault -> db.relationVaultQueries.selectAll().executeAsList().map { it.toRemote() }
        else -> db.relationItemQueries.selectAll().executeAsList().map { it.toRemote() }
    }

    /**
     * The generated markSynced takes syncedAt first, then id, then updatedAt; syncedAt and
     * updatedAt are both Long, so swapping them would still compile.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        when (entity) {
            EntityKind.RelationVault -> db.relationVaultQueries.markSynced(syncedAt, id, updatedAt)
            else -> db.relationItemQueries.markSynced(syncedAt, id, updatedAt)
        }
    }

    /**
     * A stored is_deleted of 1L counts as deleted and any other value as live; null means no row
     * has this id, deleted or not.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        EntityKind.RelationVault -> db.relationVaultQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        else -> db.relationItemQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
    }

    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.RelationVault -> with(row.payload) {
                // Absent payload fields fall back: wrapped_key to an empty string, kdf to "{}",
                // and created_at to the row's updatedAt, so a payload without created_at and
                // updatedAt 500 stores created_at 500.
                db.relationVaultQueries.insert(
                    id = row.id, wrapped_key = str("wrapped_key") ?: "", kdf = str("kdf") ?: "{}",
                    created_at = long("created_at") ?: row.updatedAt, updated_at = row.updatedAt,
                )
            }
            else -> with(row.payload) {
                db.relationItemQueries.insert(
                    id = row.id, vault_id = str("vault_id") ?: "", payload = str("payload") ?: "",
                    created_at = long("created_at") ?: row.updatedAt, updated_at = row.updatedAt,
                )
            }
        }
    }

    /**
     * Unlike insertFromRemote, this leaves created_at as stored and only rewrites the synced
     * columns and updated_at.
     */
    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.RelationVault -> with(row.payload) {
                db.relationVaultQueries.updateFromRemote(
                    wrapped_key = str("wrapped_key") ?: "", kdf = str("kdf") ?: "{}",
                    updated_at = row.updatedAt, id = row.id,
                )
            }
            else -> with(row.payload) {
                db.relationItemQueries.updateFromRemote(
                    vault_id = str("vault_id") ?: "", payload = str("payload") ?: "",
                    updated_at = row.updatedAt, id = row.id,
                )
            }
        }
    }

    /**
     * The deletion time comes from the caller, while row.updatedAt becomes the row's new
     * updated_at.
     */
    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        when (entity) {
            EntityKind.RelationVault -> db.relationVaultQueries.softDelete(
                deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id,
            )
            else -> db.relationItemQueries.softDelete(
                deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id,
            )
        }
    }

    /**
     * Passes updatedAt then id positionally to the restore query.
     */
    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.RelationVault -> db.relationVaultQueries.restore(row.updatedAt, row.id)
            else -> db.relationItemQueries.restore(row.updatedAt, row.id)
        }
    }

    /**
     * The payload keys must match the names insertFromRemote and updateFromRemote read, or a round
     * trip would replace the value with its default.
     */
    private fun Relation_vault.toRemote(): RemoteRow = RemoteRow(
        id, updated_at, is_deleted == 1L, deleted_at,
        mapOf("wrapped_key" to wrapped_key, "kdf" to kdf, "created_at" to created_at),
    )

    private fun Relation_item.toRemote(): RemoteRow = RemoteRow(
        id, updated_at, is_deleted == 1L, deleted_at,
        mapOf("vault_id" to vault_id, "payload" to payload, "created_at" to created_at),
    )
}
