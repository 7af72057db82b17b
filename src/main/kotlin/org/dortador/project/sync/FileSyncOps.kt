/*
 * Converts rows of the local attachment table to and from RemoteRow values for sync, reading and
 * writing through db.attachmentQueries. Local rows are turned into RemoteRow objects by the
 * private row function, which stores each column in a payload map. The insert and update functions
 * read that map back by the same keys, with a fixed default for each missing value. The entity
 * argument is accepted by every function but is not used in any of them.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Attachment
import com.valriza.db.TeddDatabase

object FileSyncOps {
    /**
     * Returns the selectDirty query without running it, while selectDirty below runs the same
     * query and converts each row.
     */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = db.attachmentQueries.selectDirty()

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        db.attachmentQueries.selectDirty().executeAsList().map { row(it) }

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        db.attachmentQueries.selectAll().executeAsList().map { row(it) }

    /**
     * Arguments are passed by position in the order syncedAt, id, updatedAt, so changing that
     * order would bind values to the wrong parameters.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        db.attachmentQueries.markSynced(syncedAt, id, updatedAt)
    }

    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? =
        db.attachmentQueries.selectByIdAnyState(id).executeAsOneOrNull()?.let {
            // Only an is_deleted value of exactly 1 counts as deleted; 0 or any other value reads
            // as live.
            LocalSnapshot(it.updated_at, it.is_deleted == 1L)
        }

    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // Missing payload keys fall back to defaults, so a payload without mime_type or size_bytes
        // inserts "application/octet-stream" and 0, and created_at falls back to row.updatedAt.
        db.attachmentQueries.insert(
            id = row.id,
            owner_kind = str(p, "owner_kind") ?: "note",
            owner_id = str(p, "owner_id") ?: "",
            file_name = str(p, "file_name") ?: "",
            mime_type = str(p, "mime_type") ?: "application/octet-stream",
            size_bytes = long(p, "size_bytes") ?: 0L,
            storage_key = str(p, "storage_key"),
            sha256 = str(p, "sha256"),
            width = long(p, "width"),
            height = long(p, "height"),
            status = str(p, "status") ?: "pending",
            order_index = long(p, "order_index") ?: 0L,
            created_at = long(p, "created_at") ?: row.updatedAt,
            updated_at = row.updatedAt,
        )
    }

    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // Uses the same defaults as insertFromRemote but leaves created_at unchanged.
        db.attachmentQueries.update(
            owner_kind = str(p, "owner_kind") ?: "note",
            owner_id = str(p, "owner_id") ?: "",
            file_name = str(p, "file_name") ?: "",
            mime_type = str(p, "mime_type") ?: "application/octet-stream",
            size_bytes = long(p, "size_bytes") ?: 0L,
            storage_key = str(p, "storage_key"),
            sha256 = str(p, "sha256"),
            width = long(p, "width"),
            height = long(p, "height"),
            status = str(p, "status") ?: "pending",
            order_index = long(p, "order_index") ?: 0L,
            updated_at = row.updatedAt,
            id = row.id,
        )
    }

    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        db.attachmentQueries.softDelete(deletedAt, row.updatedAt, row.id)
    }

    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        db.attachmentQueries.restore(updated_at = row.updatedAt, id = row.id)
    }

    /**
     * The payload keys here match the keys read by insertFromRemote and updateFromRemote, so a row
     * produced here can be written back with every column kept.
     */
    private fun row(it: Attachment) = RemoteRow(
        id = it.id, updatedAt = it.updated_at, isDeleted = it.is_deleted == 1L, deletedAt = it.deleted_at,
        payload = mapOf(
            "owner_kind" to it.owner_kind, "owner_id" to it.owner_id, "file_name" to it.file_name,
            "mime_type" to it.mime_type, "size_bytes" to it.size_bytes, "storage_key" to it.storage_key,
            "sha256" to it.sha256, "width" to it.width, "height" to it.height, "status" to it.status,
            "order_index" to it.order_index, "created_at" to it.created_at,
        ),
    )
}
