/*
 * Converts the expense_entry table to and from the sync layer's RemoteRow and LocalSnapshot
 * shapes, running the generated SQLDelight queries for each step. Outgoing rows go through row(),
 * which packs the columns into a payload map. Incoming rows are unpacked by key lookups with
 * defaults, and is_deleted is stored as a Long where 1 means deleted.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Expense_entry
import com.valriza.db.TeddDatabase

/** Opérations de synchronisation du suivi de dépenses contextuel vers les requêtes générées. */
object ExpenseEntrySyncOps {

    fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> = db.expenseEntryQueries.selectDirty()

    fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        db.expenseEntryQueries.selectDirty().executeAsList().map { it.row() }

    fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
        db.expenseEntryQueries.selectAll().executeAsList().map { it.row() }

    fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
        db.expenseEntryQueries.markSynced(synced_at = syncedAt, id = id, updated_at = updatedAt)
    }

    /**
     * Returns null when no row has this id; otherwise yields its updated_at and whether is_deleted
     * equals 1.
     */
    fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? =
        db.expenseEntryQueries.selectByIdAnyState(id).executeAsOneOrNull()?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }

    fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow): Unit = with(row.payload) {
        // Missing fields fall back: item_id and label to "", amount and order_index to 0, and
        // created_at to the row's updatedAt (payload without created_at, updatedAt 500 →
        // created_at 500); date, note and tx_id may stay null.
        db.expenseEntryQueries.insert(
            row.id, str("item_id") ?: "",
            str("label") ?: "", long("amount") ?: 0,
            str("date"), str("note"), str("tx_id"),
            long("order_index") ?: 0, long("created_at") ?: row.updatedAt, row.updatedAt,
        )
    }

    fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow): Unit = with(row.payload) {
        // Uses the same defaults as insert but leaves created_at untouched; the id comes last as
        // the key of the row to update.
        db.expenseEntryQueries.updateFromRemote(
            str("item_id") ?: "", str("label") ?: "", long("amount") ?: 0,
            str("date"), str("note"), str("tx_id"), long("order_index") ?: 0, row.updatedAt, row.id,
        )
    }

    fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
        db.expenseEntryQueries.softDelete(deleted_at = deletedAt, updated_at = row.updatedAt, id = row.id)
    }

    fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
        db.expenseEntryQueries.restore(updated_at = row.updatedAt, id = row.id)
    }

    /**
     * These keys must match the names that the remote methods read back with str and long.
     */
    private fun Expense_entry.row() = RemoteRow(
        id, updated_at, is_deleted == 1L, deleted_at,
        mapOf(
            "item_id" to item_id, "label" to label, "amount" to amount, "date" to date,
            "note" to note, "tx_id" to tx_id, "order_index" to order_index, "created_at" to created_at,
        ),
    )
}
