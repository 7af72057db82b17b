/*
 * Moves skill_resource rows to and from the generic RemoteRow shape: local reads flatten each row
 * into a payload map, and remote writes read that map back, filling defaults for missing keys.
 * Most functions take an EntityKind that they ignore. markRefused runs its flag, blob removal and
 * attachment drop inside one transaction.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Skill_resource
import com.valriza.db.TeddDatabase

/**
 * Sync operations for the `skill_resource` table: dirty-row selection, remote
 * inserts/updates/deletes, and marking rows the server refused.
 */
object SkillResourceSyncOps {
    /**
     * Owner key passed to the attachment queries so that markRefused finds and drops only this
     * resource's attachments.
     */
    const val OWNER = "skill_resource"

    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = db.skillResourceQueries.selectDirty()

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        db.skillResourceQueries.selectDirty().executeAsList().map(::row)

    /**
     * Rows with a non-null push_error are left out here, while selectDirty applies no such filter.
     */
    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = db.skillResourceQueries.selectAll()
        .executeAsList()
        .filter { it.push_error == null }
        .map(::row)

    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        // The query takes syncedAt first, then id and updatedAt.
        db.skillResourceQueries.markSynced(syncedAt, id, updatedAt)
    }

    /**
     * Returns null when no row has this id, and is_deleted counts as true only when it is 1L.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? =
        db.skillResourceQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // Missing keys default as follows: skill_id and title to an empty string, origin and
        // format to "text", and order_index to 0. created_at falls back to row.updatedAt.
        db.skillResourceQueries.insertFromRemote(
            row.id, p.str("skill_id") ?: "", p.str("step_id"), p.str("origin") ?: "text",
            p.str("format") ?: "text", p.str("title") ?: "", p.str("url"), p.str("body"),
            p.long("order_index") ?: 0L, p.str("index_status"), p.str("index_error"),
            p.long("indexed_at"), p.str("refresh_error"), p.long("created_at") ?: row.updatedAt, row.updatedAt,
        )
    }

    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        // Uses the same defaults as insertFromRemote but never writes created_at, and id is passed
        // last.
        db.skillResourceQueries.updateFromRemote(
            p.str("skill_id") ?: "", p.str("step_id"), p.str("origin") ?: "text",
            p.str("format") ?: "text", p.str("title") ?: "", p.str("url"), p.str("body"),
            p.long("order_index") ?: 0L, p.str("index_status"), p.str("index_error"),
            p.long("indexed_at"), p.str("refresh_error"), row.updatedAt, row.id,
        )
    }

    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        // The deletion time and the row's updatedAt are passed separately, so they can differ.
        db.skillResourceQueries.softDelete(deletedAt, row.updatedAt, row.id)
    }

    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        db.skillResourceQueries.restore(row.updatedAt, row.id)
    }

    /**
     * Mark a resource the server refused WITHOUT deleting the local row, and
     * drop its cached bytes and unsent attachments, all in one transaction.
     */
    fun markRefused(db: TeddDatabase, id: String, reason: String, now: Long) = db.transaction {
        // The local row is kept and only marked with the reason.
        db.skillResourceQueries.markRefused(reason, id)
        // Remove the cached file bytes of every attachment, then drop the
        // attachments that were never sent.
        db.attachmentQueries.selectByOwner(OWNER, id).executeAsList()
            .forEach { db.fileBlobQueries.remove(it.id) }
        // The same now value fills all three time parameters of dropUnsent.
        db.attachmentQueries.dropUnsent(now, now, now, OWNER, id)
    }

    /**
     * The payload carries content fields only, so index_status, index_error, indexed_at and
     * refresh_error read back as null when this payload reaches insertFromRemote.
     */
    private fun row(r: Skill_resource) = RemoteRow(
        id = r.id, updatedAt = r.updated_at, isDeleted = r.is_deleted == 1L, deletedAt = r.deleted_at,
        payload = mapOf(
            "skill_id" to r.skill_id, "step_id" to r.step_id, "origin" to r.origin,
            "format" to r.format, "title" to r.title, "url" to r.url, "body" to r.body,
            "order_index" to r.order_index, "created_at" to r.created_at,
        ),
    )
}
