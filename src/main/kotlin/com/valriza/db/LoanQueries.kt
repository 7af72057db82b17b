/*
 * Gives Kotlin access to the loan table. Four read queries map each 18-column row either through a
 * caller's mapper or into Loan, and mutators bind their arguments to a statement and then notify
 * listeners of the "loan" table. Read queries re-run for their listeners when a mutator calls
 * notifyQueries with that table name. Every mutator except markSynced writes updated_at, and
 * selectDirty and markSynced compare it with synced_at to track which rows still need syncing.
 * Deletion only sets a flag, so each reader chooses whether soft-deleted rows appear.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, and every query and mutator below goes through it, so
 * they all run in whatever transaction the caller opens on this object.
 */
public class LoanQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists live loans only, sorted by status text ascending, then by date text descending, then
   * newest created_at first. Because date is compared as a string, the order is chronological only
   * if every date string sorts the same way as the dates it holds. The cursor indexes 0 to 17
   * follow the SELECT column order. Columns read with !! must never be NULL in the table, or
   * mapping a row throws.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-738983429, arrayOf("loan"), driver, "Loan.sq", "selectAll", """
  |SELECT loan.id, loan.direction, loan.counterparty, loan.principal, loan.interest, loan.currency, loan.date, loan.due_date, loan.note, loan.account_id, loan.tx_id, loan.status, loan.order_index, loan.created_at, loan.updated_at, loan.is_deleted, loan.deleted_at, loan.synced_at FROM loan WHERE is_deleted = 0 ORDER BY status, date DESC, created_at DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Same query as the mapper overload, with each column passed positionally into Loan. Reordering
   * the lambda parameters would silently swap same-typed fields such as principal and interest.
   */
  public fun selectAll(): Query<Loan> = selectAll { id, direction, counterparty, principal,
      interest, currency, date, due_date, note, account_id, tx_id, status, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Loan(
      id,
      direction,
      counterparty,
      principal,
      interest,
      currency,
      date,
      due_date,
      note,
      account_id,
      tx_id,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns at most the one live row with this id. A soft-deleted id yields no row, so callers
   * that must also see deleted loans use selectByIdAnyState instead.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not shadow the id argument being queried.
   * It still receives the row's id column.
   */
  public fun selectById(id: String): Query<Loan> = selectById(id) { id_, direction, counterparty,
      principal, interest, currency, date, due_date, note, account_id, tx_id, status, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Loan(
      id_,
      direction,
      counterparty,
      principal,
      interest,
      currency,
      date,
      due_date,
      note,
      account_id,
      tx_id,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Picks rows whose local state is newer than their last sync: synced_at is NULL, or synced_at <
   * updated_at. For example, updated_at 200 with synced_at 150 is returned, while synced_at 200 is
   * not. Unlike selectAll there is no is_deleted filter, so soft-deleted rows are returned too
   * once softDelete has bumped their updated_at.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1490780756, arrayOf("loan"), driver, "Loan.sq", "selectDirty", """
  |SELECT loan.id, loan.direction, loan.counterparty, loan.principal, loan.interest, loan.currency, loan.date, loan.due_date, loan.note, loan.account_id, loan.tx_id, loan.status, loan.order_index, loan.created_at, loan.updated_at, loan.is_deleted, loan.deleted_at, loan.synced_at FROM loan WHERE synced_at IS NULL OR synced_at < updated_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Loan-building form of selectDirty, with the same positional mapping as the other overloads.
   */
  public fun selectDirty(): Query<Loan> = selectDirty { id, direction, counterparty, principal,
      interest, currency, date, due_date, note, account_id, tx_id, status, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Loan(
      id,
      direction,
      counterparty,
      principal,
      interest,
      currency,
      date,
      due_date,
      note,
      account_id,
      tx_id,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Like selectById but without the is_deleted condition, so a soft-deleted loan is still found.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Loan-building form of selectByIdAnyState. id_ avoids shadowing the id argument.
   */
  public fun selectByIdAnyState(id: String): Query<Loan> = selectByIdAnyState(id) { id_,
      direction, counterparty, principal, interest, currency, date, due_date, note, account_id,
      tx_id, status, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Loan(
      id_,
      direction,
      counterparty,
      principal,
      interest,
      currency,
      date,
      due_date,
      note,
      account_id,
      tx_id,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Adds a new row from the 15 given values. is_deleted, deleted_at and synced_at are not in the
   * column list, so their values come from the table's definition.
   */
  public fun insert(
    id: String,
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The final argument, 15, is the number of placeholders. It must match both the VALUES list
    // and the bind calls below.
    driver.execute(1603334019, """
        |INSERT INTO loan(id, direction, counterparty, principal, interest, currency, date, due_date, note, account_id, tx_id, status, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Binder indexes start at 0 and follow the column list order, so index 0 fills the first
          // ? for id.
          bindString(0, id)
          bindString(1, direction)
          bindString(2, counterparty)
          bindLong(3, principal)
          bindLong(4, interest)
          bindString(5, currency)
          bindString(6, date)
          // The nullable columns are bound with bindString even when the value is null, which
          // binds SQL NULL.
          bindString(7, due_date)
          bindString(8, note)
          bindString(9, account_id)
          bindString(10, tx_id)
          bindString(11, status)
          bindLong(12, order_index)
          bindLong(13, created_at)
          bindLong(14, updated_at)
        }
    // Notifying "loan" makes every attached query on that table re-run. The notification happens
    // even if the statement changed nothing.
    notifyQueries(1603334019) { emit ->
      emit("loan")
    }
  }

  /**
   * Edits only counterparty, interest, due_date and note, and leaves principal, currency,
   * direction and dates as they were. The WHERE clause ignores is_deleted, so soft-deleted rows
   * are editable too. Raising updated_at past synced_at makes the row show up in selectDirty.
   */
  public fun update(
    counterparty: String,
    interest: Long,
    due_date: String?,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    // Parameter order in the SQL is the SET columns first, then id last, which is why id is bound
    // at index 5.
    driver.execute(1948280211, """
        |UPDATE loan SET counterparty = ?, interest = ?, due_date = ?, note = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, counterparty)
          bindLong(1, interest)
          bindString(2, due_date)
          bindString(3, note)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(1948280211) { emit ->
      emit("loan")
    }
  }

  /**
   * Changes only status. Because selectAll sorts by status first, a status change can move the
   * loan within that list.
   */
  public fun setStatus(
    status: String,
    updated_at: Long,
    id: String,
  ) {
    // updated_at is written together with status so the change counts as unsynced in selectDirty.
    driver.execute(1565937130, """
        |UPDATE loan SET status = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, status)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1565937130) { emit ->
      emit("loan")
    }
  }

  /**
   * Overwrites every column except id, created_at, is_deleted, deleted_at and synced_at. It does
   * not touch synced_at, so after this call the row stays in selectDirty until synced_at is set to
   * at least the new updated_at. markSynced with the same updated_at does that.
   */
  public fun updateFromRemote(
    direction: String,
    counterparty: String,
    principal: Long,
    interest: Long,
    currency: String,
    date: String,
    due_date: String?,
    note: String?,
    account_id: String?,
    tx_id: String?,
    status: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // 14 placeholders: 13 SET values, then id at index 13.
    driver.execute(2061548163, """
        |UPDATE loan SET direction = ?, counterparty = ?, principal = ?, interest = ?, currency = ?, date = ?, due_date = ?, note = ?, account_id = ?, tx_id = ?, status = ?, order_index = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 14) {
          bindString(0, direction)
          bindString(1, counterparty)
          bindLong(2, principal)
          bindLong(3, interest)
          bindString(4, currency)
          bindString(5, date)
          bindString(6, due_date)
          bindString(7, note)
          bindString(8, account_id)
          bindString(9, tx_id)
          bindString(10, status)
          bindLong(11, order_index)
          bindLong(12, updated_at)
          bindString(13, id)
        }
    notifyQueries(2061548163) { emit ->
      emit("loan")
    }
  }

  /**
   * Hides the loan from selectAll and selectById by setting is_deleted to 1, without removing the
   * row. deleted_at may be null and is then stored as NULL. The bumped updated_at lets selectDirty
   * report the deletion.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-372713921,
        """UPDATE loan SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          // bindLong with a null value binds SQL NULL, which is how a null deleted_at is stored.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-372713921) { emit ->
      emit("loan")
    }
  }

  /**
   * Reverses softDelete: is_deleted returns to 0 and deleted_at is cleared. updated_at is bumped
   * so the restore is also reported by selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1599094532,
        """UPDATE loan SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1599094532) { emit ->
      emit("loan")
    }
  }

  /**
   * Records a sync only if the row has not changed since the given updated_at. Suppose a row was
   * read with updated_at 100 and was edited locally to 120 before this call. markSynced(…,
   * updated_at = 100) then matches nothing, and the row stays dirty. Passing a null synced_at
   * makes the row dirty again.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The SQL order is synced_at, id, updated_at, matching the parameter order of this method and
    // the bind indexes 0 to 2.
    driver.execute(830179697,
        """UPDATE loan SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the updated_at condition matched no row.
    notifyQueries(830179697) { emit ->
      emit("loan")
    }
  }

  /**
   * Holds the bound id so the query can run again with the same argument each time the "loan"
   * table changes.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Listens on the same "loan" name that every mutator here passes to notifyQueries. That
      // shared name is what ties reads to writes.
      driver.addListener("loan", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("loan", listener = listener)
    }

    /**
     * Runs the live-only lookup with one parameter. The mapper it receives wraps the cursor
     * mapping passed to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1433608520, """
    |SELECT loan.id, loan.direction, loan.counterparty, loan.principal, loan.interest, loan.currency, loan.date, loan.due_date, loan.note, loan.account_id, loan.tx_id, loan.status, loan.order_index, loan.created_at, loan.updated_at, loan.is_deleted, loan.deleted_at, loan.synced_at FROM loan WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label that identifies this query as selectById when the object is printed.
     */
    override fun toString(): String = "Loan.sq:selectById"
  }

  /**
   * Same structure as SelectByIdQuery. Only the SQL differs, because it has no is_deleted
   * condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on "loan", so soft deletes and restores re-run this lookup as well.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("loan", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("loan", listener = listener)
    }

    /**
     * The single placeholder is the id. Since id is the only filter, the query returns one row
     * whatever the value of is_deleted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(911915229, """
    |SELECT loan.id, loan.direction, loan.counterparty, loan.principal, loan.interest, loan.currency, loan.date, loan.due_date, loan.note, loan.account_id, loan.tx_id, loan.status, loan.order_index, loan.created_at, loan.updated_at, loan.is_deleted, loan.deleted_at, loan.synced_at FROM loan WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label that identifies this query as selectByIdAnyState when the object is printed.
     */
    override fun toString(): String = "Loan.sq:selectByIdAnyState"
  }
}
