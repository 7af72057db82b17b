/*
 * Converts wall_card rows between the local database and the sync layer's RemoteRow form. It
 * follows the same pattern as the time_block operations: dirty or all rows are flattened into a
 * payload map, and incoming payloads are written back through insert, update, soft-delete or
 * restore queries.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.TeddDatabase
import com.valriza.db.Wall_card

/** Sync operations for wall_card rows. */
object WallSyncOps {
    fun dirtyQuery(db: TeddDatabase): Query<*> = db.wallCardQueries.selectDirty()
    fun selectDirty(db: TeddDatabase): List<RemoteRow> =
        db.wallCardQueries.selectDirty().executeAsList().map { it.toRemote() }

    fun selectAll(db: TeddDatabase): List<RemoteRow> =
        db.wallCardQueries.selectAll().executeAsList().map { it.toRemote() }

    fun markSynced(db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        // The arguments are positional in the order syncedAt, id, updatedAt; both timestamps are
        // Long values, so their order is not checked by the compiler.
        db.wallCardQueries.markSynced(syncedAt, id, updatedAt)
    }

    fun selectByIdAnyState(db: TeddDatabase, id: String): LocalSnapshot? =
        db.wallCardQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }

    fun insertFromRemote(db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // kind defaults to idea and pinned to 0, while author, source and tags stay null when they
        // are absent; created_at falls back to the row's updatedAt.
        db.wallCardQueries.insert(
            id = row.id, kind = str(p, "kind") ?: "idea",
            body = str(p, "body") ?: "", author = str(p, "author"), source = str(p, "source"),
            tags = str(p, "tags"), pinned = long_(p, "pinned") ?: 0,
            created_at = long_(p, "created_at") ?: row.updatedAt, updated_at = row.updatedAt,
        )
    }

    fun updateFromRemote(db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        db.wallCardQueries.updateFromRemote(
            kind = str(p, "kind") ?: "idea", body = str(p, "body") ?: "",
            author = str(p, "author"), source = str(p, "source"), tags = str(p, "tags"),
            pinned = long_(p, "pinned") ?: 0, updated_at = row.updatedAt, id = row.id,
        )
    }

    fun softDeleteFromRemote(db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        // This uses the named parameter deleted_at, whereas the time_block softDelete takes
        // deletedAt.
        db.wallCardQueries.softDelete(deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id)
    }

    fun restoreIfDeleted(db: TeddDatabase, row: RemoteRow) {
        db.wallCardQueries.restore(updated_at = row.updatedAt, id = row.id)
    }

    /**
     * Payload keys must match those read in insertFromRemote and updateFromRemote so that a row
     * survives a round trip.
     */
    private fun Wall_card.toRemote() = RemoteRow(
        id = id, updatedAt = updated_at, isDeleted = is_deleted == 1L, deletedAt = deleted_at,
        payload = mapOf(
            "kind" to kind, "body" to body, "author" to author, "source" to source,
            "tags" to tags, "pinned" to pinned, "created_at" to created_at,
        ),
    )
}
