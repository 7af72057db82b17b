/*
 * Adapts the loan and loan-payment tables to one generic sync shape. Each function branches on
 * EntityKind: Loan goes to loanQueries and any other kind goes to loanPaymentQueries. Outgoing
 * rows become RemoteRow values whose payload map holds every column except id, timestamps and
 * deletion state. Incoming RemoteRows are written back through the insert, update, soft-delete and
 * restore queries, with defaults filling absent payload keys. LocalSnapshot gives callers the
 * local update time and deletion flag to compare with a remote row.
 */
package org.dortador.project.sync

import app.cash.sqldelight.Query
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.TeddDatabase

/**
 * Sync operations for loans and loan payments.
 */
object LoanSyncOps {

  /**
   * Returns the dirty-row query without executing it, whereas selectDirty reads and converts the
   * rows.
   */
  fun dirtyQuery(entity: EntityKind, db: TeddDatabase): Query<*> =
      if (entity == EntityKind.Loan) db.loanQueries.selectDirty()
      else db.loanPaymentQueries.selectDirty()

  fun selectDirty(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
      if (entity == EntityKind.Loan) db.loanQueries.selectDirty().executeAsList().map { it.toRemoteRow() }
      else db.loanPaymentQueries.selectDirty().executeAsList().map { it.toRemoteRow() }

  fun selectAll(entity: EntityKind, db: TeddDatabase): List<RemoteRow> =
      if (entity == EntityKind.Loan) db.loanQueries.selectAll().executeAsList().map { it.toRemoteRow() }
      else db.loanPaymentQueries.selectAll().executeAsList().map { it.toRemoteRow() }

  fun markSynced(entity: EntityKind, db: TeddDatabase, id: String, updatedAt: Long, syncedAt: Long) {
    // Arguments follow the generated query's parameter order: syncedAt first, then id, then
    // updatedAt.
    if (entity == EntityKind.Loan) db.loanQueries.markSynced(syncedAt, id, updatedAt)
    else db.loanPaymentQueries.markSynced(syncedAt, id, updatedAt)
  }

  fun selectByIdAnyState(entity: EntityKind, db: TeddDatabase, id: String): LocalSnapshot? =
      if (entity == EntityKind.Loan) {
        // Yields null when no row has this id; is_deleted equal to 1L reads as deleted, and any
        // other value reads as not deleted.
        db.loanQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
      } else {
        db.loanPaymentQueries.selectByIdAnyState(id).executeAsOneOrNull()
            ?.let { LocalSnapshot(it.updated_at, it.is_deleted == 1L) }
      }

  fun insertFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
    // Absent keys take defaults: direction "lent", status "open", currency "XOF", numbers 0 and
    // required text "". Nullable columns stay null. For example, a payload without principal and
    // created_at, with updatedAt 500, inserts principal 0 and created_at 500.
    val p = row.payload
    if (entity == EntityKind.Loan) {
      db.loanQueries.insert(
          id = row.id, direction = p.str("direction") ?: "lent", counterparty = p.str("counterparty") ?: "",
          principal = p.long_("principal") ?: 0, interest = p.long_("interest") ?: 0,
          currency = p.str("currency") ?: "XOF", date = p.str("date") ?: "", due_date = p.str("due_date"),
          note = p.str("note"), account_id = p.str("account_id"), tx_id = p.str("tx_id"),
          status = p.str("status") ?: "open", order_index = p.long_("order_index") ?: 0,
          created_at = p.long_("created_at") ?: row.updatedAt, updated_at = row.updatedAt,
      )
    } else {
      // Unlike the loan's account_id, a payment's account_id is not nullable here, so a missing
      // key becomes "".
      db.loanPaymentQueries.insert(
          id = row.id, loan_id = p.str("loan_id") ?: "", amount = p.long_("amount") ?: 0,
          date = p.str("date") ?: "", account_id = p.str("account_id") ?: "", tx_id = p.str("tx_id"),
          note = p.str("note"), created_at = p.long_("created_at") ?: row.updatedAt, updated_at = row.updatedAt,
      )
    }
  }

  /**
   * Uses the same defaults as insertFromRemote, but no created_at is passed, so the update leaves
   * the creation time out.
   */
  fun updateFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
    val p = row.payload
    if (entity == EntityKind.Loan) {
      db.loanQueries.updateFromRemote(
          direction = p.str("direction") ?: "lent", counterparty = p.str("counterparty") ?: "",
          principal = p.long_("principal") ?: 0, interest = p.long_("interest") ?: 0,
          currency = p.str("currency") ?: "XOF", date = p.str("date") ?: "", due_date = p.str("due_date"),
          note = p.str("note"), account_id = p.str("account_id"), tx_id = p.str("tx_id"),
          status = p.str("status") ?: "open", order_index = p.long_("order_index") ?: 0,
          updated_at = row.updatedAt, id = row.id,
      )
    } else {
      db.loanPaymentQueries.updateFromRemote(
          loan_id = p.str("loan_id") ?: "", amount = p.long_("amount") ?: 0, date = p.str("date") ?: "",
          account_id = p.str("account_id") ?: "", tx_id = p.str("tx_id"), note = p.str("note"),
          updated_at = row.updatedAt, id = row.id,
      )
    }
  }

  /**
   * Hands softDelete both the deletion time and the remote updatedAt, along with the id.
   */
  fun softDeleteFromRemote(entity: EntityKind, db: TeddDatabase, row: RemoteRow, deletedAt: Long) {
    if (entity == EntityKind.Loan) db.loanQueries.softDelete(deletedAt, row.updatedAt, row.id)
    else db.loanPaymentQueries.softDelete(deletedAt, row.updatedAt, row.id)
  }

  fun restoreIfDeleted(entity: EntityKind, db: TeddDatabase, row: RemoteRow) {
    // Runs restore on every call, whatever the local state; any check on is_deleted belongs to the
    // query.
    if (entity == EntityKind.Loan) db.loanQueries.restore(row.updatedAt, row.id)
    else db.loanPaymentQueries.restore(row.updatedAt, row.id)
  }

  /**
   * The payload keys match the names read by insertFromRemote and updateFromRemote, so a row sent
   * out can be written back under the same keys.
   */
  private fun Loan.toRemoteRow() = RemoteRow(
      id, updated_at, is_deleted == 1L, deleted_at, mapOf(
        "direction" to direction, "counterparty" to counterparty, "principal" to principal,
        "interest" to interest, "currency" to currency, "date" to date, "due_date" to due_date,
        "note" to note, "account_id" to account_id, "tx_id" to tx_id, "status" to status,
        "order_index" to order_index, "created_at" to created_at,
    ),
  )

  /**
   * Builds the same structure for payments, with their own payload keys.
   */
  private fun Loan_payment.toRemoteRow() = RemoteRow(
      id, updated_at, is_deleted == 1L, deleted_at, mapOf(
        "loan_id" to loan_id, "amount" to amount, "date" to date, "account_id" to account_id,
        "tx_id" to tx_id, "note" to note, "created_at" to created_at,
    ),
  )
}
