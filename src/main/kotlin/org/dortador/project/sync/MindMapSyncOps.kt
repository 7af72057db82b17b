/*
 * Routes the generic sync operations for the three mind-map tables to the matching generated
 * queries, chosen by EntityKind. Outgoing rows from selectDirty and selectAll are converted to
 * RemoteRow by mapRow, nodeRow and linkRow, which put each table's column values into a payload
 * map keyed by column name. Incoming RemoteRows are written back through insertFromRemote and
 * updateFromRemote, which read the same keys from the payload, or through softDeleteFromRemote and
 * restoreIfDeleted. Every public method takes the kind and the database, and any kind other than
 * the three mind-map kinds fails through notMine.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Mind_map
import com.valriza.db.Mind_map_node
import com.valriza.db.Mind_map_node_note
import com.valriza.db.TeddDatabase

/**
 * Accès tables par [EntityKind] des trois tables de carte heuristique :
 * `mind_map`, `mind_map_node` et `mind_map_node_note`.
 */
internal object MindMapSyncOps {

    /**
     * error throws IllegalStateException, and the Nothing return type lets this call serve as the
     * else branch of each when, whatever type that when produces.
     */
    private fun notMine(entity: EntityKind): Nothing =
        error("${entity.tableName} n'est pas une entité de carte heuristique")

    /** La requête des lignes "dirty" de la table correspondant à [entity]. */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        EntityKind.MindMap -> db.mindMapQueries.selectDirty()
        EntityKind.MindMapNode -> db.mindMapNodeQueries.selectDirty()
        EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.selectDirty()
        else -> notMine(entity)
    }

    /**
     * Executes the dirty query and converts each row to a RemoteRow; an is_deleted value of 1
     * becomes true and any other value becomes false.
     */
    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.MindMap -> db.mindMapQueries.selectDirty().executeAsList().map(::mapRow)
        EntityKind.MindMapNode -> db.mindMapNodeQueries.selectDirty().executeAsList().map(::nodeRow)
        EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.selectDirty().executeAsList().map(::linkRow)
        else -> notMine(entity)
    }

    /**
     * Uses the same per-table conversion as selectDirty, applied to every row that selectAll
     * returns.
     */
    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.MindMap -> db.mindMapQueries.selectAll().executeAsList().map(::mapRow)
        EntityKind.MindMapNode -> db.mindMapNodeQueries.selectAll().executeAsList().map(::nodeRow)
        EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.selectAll().executeAsList().map(::linkRow)
        else -> notMine(entity)
    }

    /**
     * The generated queries take syncedAt first, then id and updatedAt, so their argument order
     * differs from this method's parameter order.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        when (entity) {
            EntityKind.MindMap -> db.mindMapQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.MindMapNode -> db.mindMapNodeQueries.markSynced(syncedAt, id, updatedAt)
            EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.markSynced(syncedAt, id, updatedAt)
            else -> notMine(entity)
        }
    }

    /**
     * Returns null when executeAsOneOrNull finds no row for id; otherwise the snapshot holds only
     * updated_at and whether is_deleted equals 1.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        EntityKind.MindMap -> db.mindMapQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.MindMapNode -> db.mindMapNodeQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        else -> notMine(entity)
    }

    /**
     * Where the payload helper gives null, title, map_id, text, node_id and note_id become "",
     * order_index becomes 0, and created_at falls back to row.updatedAt; for example, a row with
     * updatedAt 500 and no created_at is inserted with created_at 500. Nullable columns such as
     * color or parent_id are inserted as null.
     */
    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.MindMap -> db.mindMapQueries.insert(
                id = row.id,
                title = str(p, "title") ?: "",
                color = str(p, "color"),
                skill_id = str(p, "skill_id"),
                objective_id = str(p, "objective_id"),
                order_index = long_(p, "order_index") ?: 0,
                created_at = long_(p, "created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
            )
            EntityKind.MindMapNode -> db.mindMapNodeQueries.insert(
                id = row.id,
                map_id = str(p, "map_id") ?: "",
                parent_id = str(p, "parent_id"),
                text = str(p, "text") ?: "",
                color = str(p, "color"),
                source_kind = str(p, "source_kind"),
                source_id = str(p, "source_id"),
                order_index = long_(p, "order_index") ?: 0,
                created_at = long_(p, "created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
            )
            EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.insert(
                id = row.id,
                node_id = str(p, "node_id") ?: "",
                note_id = str(p, "note_id") ?: "",
                order_index = long_(p, "order_index") ?: 0,
                created_at = long_(p, "created_at") ?: row.updatedAt,
                updated_at = row.updatedAt,
            )
            else -> notMine(entity)
        }
    }

    /**
     * Uses the same defaults as insertFromRemote, but created_at is not passed to update, so this
     * call never writes the creation time.
     */
    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.MindMap -> db.mindMapQueries.update(
                title = str(p, "title") ?: "",
                color = str(p, "color"),
                skill_id = str(p, "skill_id"),
                objective_id = str(p, "objective_id"),
                order_index = long_(p, "order_index") ?: 0,
                updated_at = row.updatedAt,
                id = row.id,
            )
            EntityKind.MindMapNode -> db.mindMapNodeQueries.update(
                map_id = str(p, "map_id") ?: "",
                parent_id = str(p, "parent_id"),
                text = str(p, "text") ?: "",
                color = str(p, "color"),
                source_kind = str(p, "source_kind"),
                source_id = str(p, "source_id"),
                order_index = long_(p, "order_index") ?: 0,
                updated_at = row.updatedAt,
                id = row.id,
            )
            EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.update(
                node_id = str(p, "node_id") ?: "",
                note_id = str(p, "note_id") ?: "",
                order_index = long_(p, "order_index") ?: 0,
                updated_at = row.updatedAt,
                id = row.id,
            )
            else -> notMine(entity)
        }
    }

    /**
     * The deletion time comes from the caller and is separate from row.updatedAt, which is also
     * written as updated_at.
     */
    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        when (entity) {
            EntityKind.MindMap -> db.mindMapQueries.softDelete(deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id)
            EntityKind.MindMapNode -> db.mindMapNodeQueries.softDelete(deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id)
            EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.softDelete(deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id)
            else -> notMine(entity)
        }
    }

    /**
     * Only updated_at and id are passed, so the rest of the row keeps whatever values it already
     * holds.
     */
    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.MindMap -> db.mindMapQueries.restore(updated_at = row.updatedAt, id = row.id)
            EntityKind.MindMapNode -> db.mindMapNodeQueries.restore(updated_at = row.updatedAt, id = row.id)
            EntityKind.MindMapNodeNote -> db.mindMapNodeNoteQueries.restore(updated_at = row.updatedAt, id = row.id)
            else -> notMine(entity)
        }
    }

    /**
     * The payload keys must match the names insertFromRemote and updateFromRemote read; if a key
     * is renamed on one side only, the reading side gets null and applies its default. The deleted
     * flag and deleted_at are carried in RemoteRow's own fields rather than in the payload.
     */
    private fun mapRow(it: Mind_map) = RemoteRow(
        it.id, it.updated_at, it.is_deleted == 1L, it.deleted_at,
        mapOf(
            "title" to it.title, "color" to it.color,
            "skill_id" to it.skill_id, "objective_id" to it.objective_id,
            "order_index" to it.order_index, "created_at" to it.created_at,
        ),
    )

    /**
     * order_index and created_at go into the payload as Long values, which long_ reads back when
     * the row is applied.
     */
    private fun nodeRow(it: Mind_map_node) = RemoteRow(
        it.id, it.updated_at, it.is_deleted == 1L, it.deleted_at,
        mapOf(
            "map_id" to it.map_id, "parent_id" to it.parent_id,
            "text" to it.text, "color" to it.color,
            "source_kind" to it.source_kind, "source_id" to it.source_id,
            "order_index" to it.order_index, "created_at" to it.created_at,
        ),
    )

    /**
     * These keys are the ones the MindMapNodeNote branches of insertFromRemote and
     * updateFromRemote read.
     */
    private fun linkRow(it: Mind_map_node_note) = RemoteRow(
        it.id, it.updated_at, it.is_deleted == 1L, it.deleted_at,
        mapOf(
            "node_id" to it.node_id, "note_id" to it.note_id,
            "order_index" to it.order_index, "created_at" to it.created_at,
        ),
    )
}
