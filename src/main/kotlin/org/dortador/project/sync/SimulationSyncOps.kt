/*
 * Converts rows of two local tables, simulations and their lines, to and from the sync layer's
 * RemoteRow and LocalSnapshot shapes. Each operation takes an EntityKind and sends Simulation to
 * simulationQueries and every other kind to simulationLineQueries. On the way out, dirty rows or
 * all rows are read and turned into RemoteRow, with the payload keyed by column name. On the way
 * in, a RemoteRow payload is read back by the same keys to insert, update, soft-delete or restore
 * a row, and its updatedAt is written as updated_at.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Simulation
import com.valriza.db.Simulation_line
import com.valriza.db.TeddDatabase

/** Payload JSON anahtarları = çekirdek kolon adları. */
object SimulationSyncOps {

    /**
     * Returns the dirty query without executing it. selectDirty runs this same query, so a caller
     * can execute it or attach a listener itself.
     */
    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = when (entity) {
        EntityKind.Simulation -> db.simulationQueries.selectDirty()
        else -> db.simulationLineQueries.selectDirty()
    }

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.Simulation -> db.simulationQueries.selectDirty().executeAsList().map { simulation(it) }
        else -> db.simulationLineQueries.selectDirty().executeAsList().map { line(it) }
    }

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> = when (entity) {
        EntityKind.Simulation -> db.simulationQueries.selectAll().executeAsList().map { simulation(it) }
        else -> db.simulationLineQueries.selectAll().executeAsList().map { line(it) }
    }

    /**
     * Arguments follow the generated query's order: syncedAt first, then id, then updatedAt.
     */
    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        when (entity) {
            EntityKind.Simulation ->
                db.simulationQueries.markSynced(syncedAt, id, updatedAt)
            else ->
                db.simulationLineQueries.markSynced(syncedAt, id, updatedAt)
        }
    }

    /**
     * Returns null when the query finds no row with this id. is_deleted becomes true only when it
     * equals 1, so any other stored value reads as live.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? = when (entity) {
        EntityKind.Simulation ->
            db.simulationQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
        else ->
            db.simulationLineQueries.selectByIdAnyState(id).executeAsOneOrNull()
                ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
    }

    /**
     * Missing text values become empty strings, but note stays nullable. A missing order_index
     * becomes 0, and a missing created_at falls back to row.updatedAt. For example, a payload with
     * only name set inserts order_index 0 and a created_at equal to updatedAt.
     */
    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.Simulation ->
                db.simulationQueries.insert(
                    row.id, str(p, "name") ?: "", str(p, "note"), long_(p, "order_index") ?: 0L,
                    long_(p, "created_at") ?: row.updatedAt, row.updatedAt,
                )
            else ->
                db.simulationLineQueries.insert(
                    row.id, str(p, "simulation_id") ?: "", str(p, "label") ?: "", str(p, "expression") ?: "",
                    long_(p, "order_index") ?: 0L, long_(p, "created_at") ?: row.updatedAt, row.updatedAt,
                )
        }
    }

    /**
     * Applies the same defaults as insertFromRemote but passes no created_at, so the stored
     * creation time stays as it was.
     */
    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        val p = row.payload
        when (entity) {
            EntityKind.Simulation ->
                db.simulationQueries.updateFromRemote(
                    str(p, "name") ?: "", str(p, "note"), long_(p, "order_index") ?: 0L,
                    row.updatedAt, row.id,
                )
            else ->
                db.simulationLineQueries.updateFromRemote(
                    str(p, "simulation_id") ?: "", str(p, "label") ?: "", str(p, "expression") ?: "",
                    long_(p, "order_index") ?: 0L, row.updatedAt, row.id,
                )
        }
    }

    /**
     * The caller supplies deletedAt separately from row.updatedAt, and the query receives both.
     */
    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        when (entity) {
            EntityKind.Simulation -> db.simulationQueries.softDelete(deletedAt, row.updatedAt, row.id)
            else -> db.simulationLineQueries.softDelete(deletedAt, row.updatedAt, row.id)
        }
    }

    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        when (entity) {
            EntityKind.Simulation -> db.simulationQueries.restore(row.updatedAt, row.id)
            else -> db.simulationLineQueries.restore(row.updatedAt, row.id)
        }
    }

    /**
     * The payload keys here are the same ones insertFromRemote and updateFromRemote read back, so
     * renaming a key on only one side drops that value when the row comes back in.
     */
    private fun simulation(it: Simulation) = RemoteRow(
        it.id, it.updated_at, it.is_deleted == 1L, it.deleted_at,
        mapOf("name" to it.name, "note" to it.note, "order_index" to it.order_index, "created_at" to it.created_at),
    )

    /**
     * Has the same shape as simulation, with simulation_id, label and expression in place of name
     * and note.
     */
    private fun line(it: Simulation_line) = RemoteRow(
        it.id, it.updated_at, it.is_deleted == 1L, it.deleted_at,
        mapOf(
            "simulation_id" to it.simulation_id, "label" to it.label, "expression" to it.expression,
            "order_index" to it.order_index, "created_at" to it.created_at,
        ),
    )
}
