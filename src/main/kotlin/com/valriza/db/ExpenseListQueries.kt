/*
 * Reads and writes rows of the expense_list table through a SQLDelight SqlDriver, exposing each
 * SELECT as a Query and each write as a plain method. Every read comes in two forms: a generic one
 * that hands the fifteen cursor columns to a caller's mapper, and an overload that builds
 * Expense_list (or SelectDueReset) from them. Every write runs one statement and then calls
 * notifyQueries with the table name "expense_list", and every Query here listens on that same
 * name, so any write makes all live queries of this class re-run. Soft deletion and sync state
 * live in columns: is_deleted hides rows from the active reads, while selectDirty and markSynced
 * compare synced_at with updated_at to track rows still to be pushed.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group several of these writes in one transaction on the
 * same driver.
 */
public class ExpenseListQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by status text first, then order_index
   * ascending, then newest created_at first; for example, two rows with the same status and
   * order_index 3 come out with created_at 200 before 100.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(93490029, arrayOf("expense_list"), driver, "ExpenseList.sq",
      "selectAll",
      "SELECT expense_list.id, expense_list.name, expense_list.description, expense_list.status, expense_list.date, expense_list.recurrence, expense_list.next_reset_date, expense_list.last_reset_date, expense_list.reset_mode, expense_list.order_index, expense_list.created_at, expense_list.updated_at, expense_list.is_deleted, expense_list.deleted_at, expense_list.synced_at FROM expense_list WHERE is_deleted = 0 ORDER BY status, order_index, created_at DESC"
      ) {
    // Cursor indexes 0 to 14 follow the SELECT column order exactly, so reordering the SELECT
    // without these reads would shift every field; the !! reads throw NullPointerException while
    // mapping if a NOT-nullable field such as name comes back NULL.
    mapper(
      it.getString(0)!!,
      it.getString(1)!!,
      it.getString(2),
      it.getString(3)!!,
      it.getString(4),
      it.getString(5)!!,
      it.getString(6),
      it.getString(7),
      it.getString(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13),
      it.getLong(14)
    )
  }

  /**
   * Convenience overload that passes each column straight into Expense_list in the same order as
   * the SELECT.
   */
  public fun selectAll(): Query<Expense_list> = selectAll { id, name, description, status, date,
      recurrence, next_reset_date, last_reset_date, reset_mode, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Expense_list(
      id,
      name,
      description,
      status,
      date,
      recurrence,
      next_reset_date,
      last_reset_date,
      reset_mode,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Active (non-tombstoned) lists only.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) {
    // Same column reads as selectAll; they must stay in step with the SELECT text inside
    // SelectByIdQuery.execute, which also drops rows with is_deleted = 1.
    mapper(
      it.getString(0)!!,
      it.getString(1)!!,
      it.getString(2),
      it.getString(3)!!,
      it.getString(4),
      it.getString(5)!!,
      it.getString(6),
      it.getString(7),
      it.getString(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13),
      it.getLong(14)
    )
  }

  /**
   * Active (non-tombstoned) lists only.
   */
  public fun selectById(id: String): Query<Expense_list> = selectById(id) { id_, name, description,
      status, date, recurrence, next_reset_date, last_reset_date, reset_mode, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Expense_list(
      id_,
      name,
      description,
      status,
      date,
      recurrence,
      next_reset_date,
      last_reset_date,
      reset_mode,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Recurring lists with a reset already due.
   */
  public fun <T : Any> selectDueReset(next_reset_date: String?, mapper: (
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectDueResetQuery(next_reset_date) {
    // Unlike the other mappers, next_reset_date at index 6 is read with !!, which holds because
    // the WHERE clause in SelectDueResetQuery keeps only rows where it IS NOT NULL; that is also
    // why the mapper's parameter is a non-null String.
    mapper(
      it.getString(0)!!,
      it.getString(1)!!,
      it.getString(2),
      it.getString(3)!!,
      it.getString(4),
      it.getString(5)!!,
      it.getString(6)!!,
      it.getString(7),
      it.getString(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13),
      it.getLong(14)
    )
  }

  /**
   * Recurring lists with a reset already due.
   */
  public fun selectDueReset(next_reset_date: String?): Query<SelectDueReset> =
      selectDueReset(next_reset_date) { id, name, description, status, date, recurrence,
      next_reset_date_, last_reset_date, reset_mode, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    SelectDueReset(
      id,
      name,
      description,
      status,
      date,
      recurrence,
      next_reset_date_,
      last_reset_date,
      reset_mode,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Locally-changed lists not yet pushed (synced_at unset or older than updated_at).
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-347704674, arrayOf("expense_list"), driver, "ExpenseList.sq",
      "selectDirty",
      "SELECT expense_list.id, expense_list.name, expense_list.description, expense_list.status, expense_list.date, expense_list.recurrence, expense_list.next_reset_date, expense_list.last_reset_date, expense_list.reset_mode, expense_list.order_index, expense_list.created_at, expense_list.updated_at, expense_list.is_deleted, expense_list.deleted_at, expense_list.synced_at FROM expense_list WHERE synced_at IS NULL OR synced_at < updated_at"
      ) {
    // The WHERE clause does not filter is_deleted, so soft-deleted rows are returned as well; a
    // row with synced_at 100 and updated_at 150 is returned, and a row with synced_at NULL is
    // always returned.
    mapper(
      it.getString(0)!!,
      it.getString(1)!!,
      it.getString(2),
      it.getString(3)!!,
      it.getString(4),
      it.getString(5)!!,
      it.getString(6),
      it.getString(7),
      it.getString(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13),
      it.getLong(14)
    )
  }

  /**
   * Locally-changed lists not yet pushed (synced_at unset or older than updated_at).
   */
  public fun selectDirty(): Query<Expense_list> = selectDirty { id, name, description, status, date,
      recurrence, next_reset_date, last_reset_date, reset_mode, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Expense_list(
      id,
      name,
      description,
      status,
      date,
      recurrence,
      next_reset_date,
      last_reset_date,
      reset_mode,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Any state, including soft-deleted lists.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) {
    // Reads the same fifteen columns in the same order; the backing query has no is_deleted
    // condition, so tombstoned rows map here too.
    mapper(
      it.getString(0)!!,
      it.getString(1)!!,
      it.getString(2),
      it.getString(3)!!,
      it.getString(4),
      it.getString(5)!!,
      it.getString(6),
      it.getString(7),
      it.getString(8)!!,
      it.getLong(9)!!,
      it.getLong(10)!!,
      it.getLong(11)!!,
      it.getLong(12)!!,
      it.getLong(13),
      it.getLong(14)
    )
  }

  /**
   * Any state, including soft-deleted lists.
   */
  public fun selectByIdAnyState(id: String): Query<Expense_list> = selectByIdAnyState(id) { id_,
      name, description, status, date, recurrence, next_reset_date, last_reset_date, reset_mode,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Expense_list(
      id_,
      name,
      description,
      status,
      date,
      recurrence,
      next_reset_date,
      last_reset_date,
      reset_mode,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not in the column list, so a new row takes their
   * values from the table definition.
   */
  public fun insert(
    id: String,
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 12 passed here is the number of bound parameters and must match the twelve placeholders;
    // bind indexes are zero-based and follow placeholder order.
    driver.execute(2005019473,
        """
        |INSERT INTO expense_list(
        |    id, name, description, status, date, recurrence, next_reset_date, last_reset_date,
        |    reset_mode, order_index, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindString(3, status)
          bindString(4, date)
          bindString(5, recurrence)
          bindString(6, next_reset_date)
          bindString(7, last_reset_date)
          bindString(8, reset_mode)
          bindLong(9, order_index)
          bindLong(10, created_at)
          bindLong(11, updated_at)
        }
    // Emitting the table name wakes every Query of this class on expense_list, whether or not the
    // statement changed any row.
    notifyQueries(2005019473) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Changes only name, description, status, date, order_index and updated_at; recurrence fields,
   * is_deleted and synced_at stay as they were, so a raised updated_at makes the row show up in
   * selectDirty.
   */
  public fun update(
    name: String,
    description: String?,
    status: String,
    date: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // id is bound last because it fills the WHERE placeholder that follows the six SET
    // placeholders.
    driver.execute(-1945001631,
        """
        |UPDATE expense_list
        |SET name = ?, description = ?, status = ?, date = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, description)
          bindString(2, status)
          bindString(3, date)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(-1945001631) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Overwrites the recurrence and reset fields as well, but leaves synced_at alone; if the new
   * updated_at is 200 and synced_at is 150, selectDirty keeps returning the row until markSynced
   * runs with updated_at 200 or more.
   */
  public fun updateFromRemote(
    name: String,
    description: String?,
    status: String,
    date: String?,
    recurrence: String,
    next_reset_date: String?,
    last_reset_date: String?,
    reset_mode: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Eleven placeholders: ten SET values in order, then id for the WHERE clause.
    driver.execute(-1630794543,
        """
        |UPDATE expense_list
        |SET name = ?, description = ?, status = ?, date = ?, recurrence = ?, next_reset_date = ?,
        |    last_reset_date = ?, reset_mode = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 11) {
          bindString(0, name)
          bindString(1, description)
          bindString(2, status)
          bindString(3, date)
          bindString(4, recurrence)
          bindString(5, next_reset_date)
          bindString(6, last_reset_date)
          bindString(7, reset_mode)
          bindLong(8, order_index)
          bindLong(9, updated_at)
          bindString(10, id)
        }
    notifyQueries(-1630794543) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Replaces recurrence, reset_mode and next_reset_date together but keeps last_reset_date; a null
   * next_reset_date keeps the row out of selectDueReset.
   */
  public fun setRecurrence(
    recurrence: String,
    reset_mode: String,
    next_reset_date: String?,
    updated_at: Long,
    id: String,
  ) {
    // The SQL sits on one line, so trimMargin only strips the margin prefix and surrounding blank
    // lines.
    driver.execute(723606938, """
        |UPDATE expense_list SET recurrence = ?, reset_mode = ?, next_reset_date = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 5) {
          bindString(0, recurrence)
          bindString(1, reset_mode)
          bindString(2, next_reset_date)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(723606938) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Binding null for next_reset_date takes the row out of selectDueReset, whose WHERE clause needs
   * next_reset_date IS NOT NULL.
   */
  public fun advanceReset(
    last_reset_date: String?,
    next_reset_date: String?,
    updated_at: Long,
    id: String,
  ) {
    // A plain string with no margin prefix, so no trimMargin is needed.
    driver.execute(-1034216315,
        """UPDATE expense_list SET last_reset_date = ?, next_reset_date = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, last_reset_date)
          bindString(1, next_reset_date)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-1034216315) { emit ->
      emit("expense_list")
    }
  }

  /**
   * After this, selectAll and selectById no longer return the row, while selectByIdAnyState and
   * selectDirty still do, since neither checks is_deleted.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-335840499,
        """UPDATE expense_list SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          // bindLong with a null deleted_at stores SQL NULL while is_deleted is still set to 1.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-335840499) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at and raising updated_at, so the row
   * becomes dirty again for selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1166441718,
        """UPDATE expense_list SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1166441718) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Removes the row outright, so no later selectDirty call can report it.
   */
  public fun hardDelete(id: String) {
    driver.execute(-515902706, """DELETE FROM expense_list WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-515902706) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Parameter order synced_at, id, updated_at matches the placeholder order in the statement.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The update applies only if the stored updated_at is not newer than the one passed in; for
    // example, a row pushed at updated_at 150 and then edited to 170 is left untouched by
    // markSynced(200, id, 150) and stays dirty.
    driver.execute(867053119, """
        |UPDATE expense_list SET synced_at = ? WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(867053119) { emit ->
      emit("expense_list")
    }
  }

  /**
   * Keeps id so that every re-run triggered by a table change binds the same value again.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table name that every write method here passes to notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list", listener = listener)
    }

    /**
     * This mapper comes from Query's execute helpers and wraps the constructor's row mapper; it is
     * distinct from the mapper passed to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1396735098,
        """SELECT expense_list.id, expense_list.name, expense_list.description, expense_list.status, expense_list.date, expense_list.recurrence, expense_list.next_reset_date, expense_list.last_reset_date, expense_list.reset_mode, expense_list.order_index, expense_list.created_at, expense_list.updated_at, expense_list.is_deleted, expense_list.deleted_at, expense_list.synced_at FROM expense_list WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label reads as the source file and query name, for example in logs.
     */
    override fun toString(): String = "ExpenseList.sq:selectById"
  }

  /**
   * Stores the cutoff value so each re-run after a table change compares rows against the same
   * cutoff.
   */
  private inner class SelectDueResetQuery<out T : Any>(
    public val next_reset_date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list", listener = listener)
    }

    /**
     * Compares next_reset_date as text with <= and sorts it ascending, so the earliest due rows
     * come first; rows with recurrence 'once' or with is_deleted = 1 never match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1647743633, """
        |SELECT expense_list.id, expense_list.name, expense_list.description, expense_list.status, expense_list.date, expense_list.recurrence, expense_list.next_reset_date, expense_list.last_reset_date, expense_list.reset_mode, expense_list.order_index, expense_list.created_at, expense_list.updated_at, expense_list.is_deleted, expense_list.deleted_at, expense_list.synced_at FROM expense_list
        |WHERE is_deleted = 0 AND recurrence != 'once'
        |  AND next_reset_date IS NOT NULL AND next_reset_date <= ?
        |ORDER BY next_reset_date
        """.trimMargin(), mapper, 1) {
      // If the cutoff is null, next_reset_date <= NULL is never true in SQL, so the query returns
      // no rows.
      bindString(0, next_reset_date)
    }

    override fun toString(): String = "ExpenseList.sq:selectDueReset"
  }

  /**
   * Same shape as SelectByIdQuery, but its SELECT has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list", listener = listener)
    }

    /**
     * Matches on id alone, so soft-deleted rows are returned with is_deleted = 1 and their
     * deleted_at value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(213561259,
        """SELECT expense_list.id, expense_list.name, expense_list.description, expense_list.status, expense_list.date, expense_list.recurrence, expense_list.next_reset_date, expense_list.last_reset_date, expense_list.reset_mode, expense_list.order_index, expense_list.created_at, expense_list.updated_at, expense_list.is_deleted, expense_list.deleted_at, expense_list.synced_at FROM expense_list WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ExpenseList.sq:selectByIdAnyState"
  }
}
