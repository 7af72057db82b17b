/*
 * Reads and writes rows of the loan_payment table through a SQLDelight driver, serving both the
 * payment lists and a sync loop. Each select comes in two forms: a generic one that hands the
 * twelve columns, in table order, to a caller's mapper, and an overload that packs them into
 * Loan_payment. Every write runs one statement and then notifies listeners on loan_payment, so any
 * live Query built here re-executes. Rows are never removed. softDelete and restore flip
 * is_deleted, and every write except markSynced writes updated_at, which selectDirty compares with
 * synced_at to find rows still to push.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can wrap several of these writes in one transaction. The
 * driver is held by the base class and used by every method and inner query.
 */
@StabilityInferred(parameters = 0)
class LoanPaymentQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Skips soft-deleted rows and orders by loan_id, then the date text, then created_at, so each
   * loan's payments stay together and same-date payments keep creation order. Columns 5, 6, 10 and
   * 11 are read without !! because tx_id, note, deleted_at and synced_at may be NULL; a NULL in
   * any other column throws.
   */
  fun <T : Any> selectAll(mapper: (
    id: String,
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1137540723, arrayOf("loan_payment"), driver, "LoanPayment.sq", "selectAll",
      """SELECT loan_payment.id, loan_payment.loan_id, loan_payment.amount, loan_payment.date, loan_payment.account_id, loan_payment.tx_id, loan_payment.note, loan_payment.created_at, loan_payment.updated_at, loan_payment.is_deleted, loan_payment.deleted_at, loan_payment.synced_at FROM loan_payment WHERE is_deleted = 0 ORDER BY loan_id, date, created_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda parameters are matched to the mapper by position, not name, so their order must
   * follow the column order exactly.
   */
  fun selectAll(): Query<Loan_payment> = selectAll { id, loan_id, amount, date, account_id, tx_id,
      note, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Loan_payment(
      id,
      loan_id,
      amount,
      date,
      account_id,
      tx_id,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Needs its own Query subclass because it has a bind parameter. The loan_id is captured at
   * construction, so asking about another loan means building a new Query.
   */
  fun <T : Any> selectByLoan(loan_id: String, mapper: (
    id: String,
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByLoanQuery(loan_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * loan_id_ is renamed only to avoid shadowing the function parameter. It carries the row's
   * value, which equals the argument because of the WHERE clause.
   */
  fun selectByLoan(loan_id: String): Query<Loan_payment> = selectByLoan(loan_id) { id, loan_id_,
      amount, date, account_id, tx_id, note, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Loan_payment(
      id,
      loan_id_,
      amount,
      date,
      account_id,
      tx_id,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows never pushed (synced_at NULL) or edited since the last push, e.g. synced_at 1000
   * with updated_at 1500. Soft-deleted rows are not filtered out, so a deletion also counts as a
   * pending change. There is no ORDER BY, so result order is unspecified.
   */
  fun <T : Any> selectDirty(mapper: (
    id: String,
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(2042716350, arrayOf("loan_payment"), driver, "LoanPayment.sq",
      "selectDirty", """SELECT loan_payment.id, loan_payment.loan_id, loan_payment.amount, loan_payment.date, loan_payment.account_id, loan_payment.tx_id, loan_payment.note, loan_payment.created_at, loan_payment.updated_at, loan_payment.is_deleted, loan_payment.deleted_at, loan_payment.synced_at FROM loan_payment WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  fun selectDirty(): Query<Loan_payment> = selectDirty { id, loan_id, amount, date, account_id,
      tx_id, note, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Loan_payment(
      id,
      loan_id,
      amount,
      date,
      account_id,
      tx_id,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, so a soft-deleted row is still found by id. An unknown id yields an
   * empty result rather than an error.
   */
  fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  fun selectByIdAnyState(id: String): Query<Loan_payment> = selectByIdAnyState(id) { id_, loan_id,
      amount, date, account_id, tx_id, note, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Loan_payment(
      id_,
      loan_id,
      amount,
      date,
      account_id,
      tx_id,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  fun insert(
    id: String,
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // Leaves is_deleted, deleted_at and synced_at to the table's column defaults.
    driver.execute(2033379633, """
        |INSERT INTO loan_payment(id, loan_id, amount, date, account_id, tx_id, note, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, loan_id)
          bindLong(2, amount)
          bindString(3, date)
          bindString(4, account_id)
          // A null tx_id or note is bound as SQL NULL.
          bindString(5, tx_id)
          bindString(6, note)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Emitting the table name invalidates every Query listening on loan_payment, including both
    // inner query classes below.
    notifyQueries(2033379633) { emit ->
      emit("loan_payment")
    }
  }

  /**
   * Overwrites the editable columns and updated_at, but leaves synced_at, is_deleted and
   * created_at as they were. The row therefore counts as dirty whenever the new updated_at exceeds
   * the stored synced_at, until markSynced runs. An unknown id matches nothing and changes
   * nothing.
   */
  fun updateFromRemote(
    loan_id: String,
    amount: Long,
    date: String,
    account_id: String,
    tx_id: String?,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    // Values are bound in placeholder order, which is why id comes last in the signature.
    driver.execute(1687220913,
        """UPDATE loan_payment SET loan_id = ?, amount = ?, date = ?, account_id = ?, tx_id = ?, note = ?, updated_at = ? WHERE id = ?""", 8) {
          bindString(0, loan_id)
          bindLong(1, amount)
          bindString(2, date)
          bindString(3, account_id)
          bindString(4, tx_id)
          bindString(5, note)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(1687220913) { emit ->
      emit("loan_payment")
    }
  }

  /**
   * deleted_at is nullable, so a row can be flagged deleted without a timestamp. Setting
   * updated_at lets selectDirty see the deletion when it is later than synced_at.
   */
  fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(156911853,
        """UPDATE loan_payment SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3)
    {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(156911853) { emit ->
      emit("loan_payment")
    }
  }

  /**
   * Clears both deletion fields in one statement, so is_deleted = 0 and a NULL deleted_at always
   * change together. After the notification, selectAll and selectByLoan return the row again.
   */
  fun restore(updated_at: Long, id: String) {
    driver.execute(2045606678,
        """UPDATE loan_payment SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(2045606678) { emit ->
      emit("loan_payment")
    }
  }

  // Only marks the row as synced if it has not been modified after the given updated_at.
  fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Worked case: a row has updated_at 1500 and markSynced(2000, id, 1500) is called. The WHERE
    // matches and synced_at becomes 2000. If a local edit had moved updated_at to 1600 in the
    // meantime, nothing would be updated and the row would stay dirty for the next pass. Listeners
    // are notified even when no row matched.
    driver.execute(1359805471,
        """UPDATE loan_payment SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1359805471) { emit ->
      emit("loan_payment")
    }
  }

  /**
   * Keeps the bound loan_id and re-runs its SQL on each execute. Listeners are registered on the
   * whole loan_payment table, so a write to any loan's payments re-triggers this query too.
   */
  private inner class SelectByLoanQuery<out T : Any>(
    public val loan_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("loan_payment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("loan_payment", listener = listener)
    }

    /**
     * The trailing 1 is the bind-parameter count and must match the single ? placeholder.
     * Otherwise it orders like selectAll minus the loan_id key, which is fixed here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1143922053, """SELECT loan_payment.id, loan_payment.loan_id, loan_payment.amount, loan_payment.date, loan_payment.account_id, loan_payment.tx_id, loan_payment.note, loan_payment.created_at, loan_payment.updated_at, loan_payment.is_deleted, loan_payment.deleted_at, loan_payment.synced_at FROM loan_payment WHERE loan_id = ? AND is_deleted = 0 ORDER BY date, created_at""", mapper, 1) {
      bindString(0, loan_id)
    }

    override fun toString(): String = "LoanPayment.sq:selectByLoan"
  }

  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("loan_payment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("loan_payment", listener = listener)
    }

    /**
     * Unlike SelectByLoanQuery, the WHERE has no is_deleted condition, which is what lets
     * selectByIdAnyState return soft-deleted rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1960680843, """SELECT loan_payment.id, loan_payment.loan_id, loan_payment.amount, loan_payment.date, loan_payment.account_id, loan_payment.tx_id, loan_payment.note, loan_payment.created_at, loan_payment.updated_at, loan_payment.is_deleted, loan_payment.deleted_at, loan_payment.synced_at FROM loan_payment WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "LoanPayment.sq:selectByIdAnyState"
  }
}
