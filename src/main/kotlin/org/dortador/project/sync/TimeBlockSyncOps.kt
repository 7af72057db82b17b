/*
 * Converts time_block rows between the local database and the sync layer's RemoteRow form.
 * Outgoing rows are flattened by toRemote into a payload map keyed by column name, and incoming
 * rows are read back from the same keys, with defaults wherever a key yields null. Every method
 * works only on the database it is passed.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.TeddDatabase
import com.valriza.db.Time_block

/** Sync operations for time_block rows. */
object TimeBlockSyncOps {
    /**
     * Returns the Query object itself rather than its rows, unlike selectDirty below, which runs
     * the same query and converts the result.
     */
    fun dirtyQuery(db: TeddDatabase): Query<*> = db.timeBlockQueries.selectDirty()
    fun selectDirty(db: TeddDatabase): List<RemoteRow> =
        db.timeBlockQueries.selectDirty().executeAsList().map { it.toRemote() }

    fun selectAll(db: TeddDatabase): List<RemoteRow> =
        db.timeBlockQueries.selectAll().executeAsList().map { it.toRemote() }

    fun markSynced(db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        // The arguments are positional in the order syncedAt, id, updatedAt, so swapping the two
        // Long values would still compile.
        db.timeBlockQueries.markSynced(syncedAt, id, updatedAt)
    }

    /**
     * Returns null when no row has this id; is_deleted is stored as a Long and only the value 1
     * counts as deleted.
     */
    fun selectByIdAnyState(db: TeddDatabase, id: String): LocalSnapshot? =
        db.timeBlockQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }

    fun insertFromRemote(db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // Missing payload values fall back to fixed defaults; for example, a payload without
        // start_min or end_min gives a block from 0 to 5, and a missing created_at takes the row's
        // updatedAt.
        db.timeBlockQueries.insert(
            id = row.id, day = str(p, "day") ?: "", start_min = long_(p, "start_min") ?: 0,
            end_min = long_(p, "end_min") ?: 5, title = str(p, "title") ?: "",
            item_id = str(p, "item_id"), status = str(p, "status") ?: "planned",
            confirmed_at = long_(p, "confirmed_at"),
            created_at = long_(p, "created_at") ?: row.updatedAt, updated_at = row.updatedAt,
        )
    }

    fun updateFromRemote(db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        db.timeBlockQueries.updateFromRemote(
            day = str(p, "day") ?: "", start_min = long_(p, "start_min") ?: 0,
            end_min = long_(p, "end_min") ?: 5, title = str(p, "title") ?: "",
            item_id = str(p, "item_id"), status = str(p, "status") ?: "planned",
            confirmed_at = long_(p, "confirmed_at"), updated_at = row.updatedAt, id = row.id,
        )
    }

    fun softDeleteFromRemote(db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        db.timeBlockQueries.softDelete(deletedAt = deletedAt, updated_at = row.updatedAt, id = row.id)
    }

    fun restoreIfDeleted(db: TeddDatabase, row: RemoteRow) {
        db.timeBlockQueries.restore(updatedAt = row.updatedAt, id = row.id)
    }

    /**
     * Payload keys must match those read back in insertFromRemote and updateFromRemote, or values
     * are lost on the round trip.
     */
    private fun Time_block.toRemote() = RemoteRow(
        id = id, updatedAt = updated_at, isDeleted = is_deleted == 1L, deletedAt = deleted_at,
        payload = mapOf(
            "day" to day, "start_min" to start_min, "end_min" to end_min, "title" to title,
            "item_id" to item_id, "status" to status, "confirmed_at" to confirmed_at,
            "created_at" to created_at,
        ),
    )
}
