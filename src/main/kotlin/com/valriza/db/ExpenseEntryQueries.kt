/*
 * Provides read and write access to the expense_entry table over a SqlDriver, with soft deletion
 * through the is_deleted flag and sync tracking through synced_at compared with updated_at. Each
 * read returns a Query that runs its SQL when executed and listens for changes to the
 * "expense_entry" table key. Each write runs its statement through the driver and then calls
 * notifyQueries with that same key, so any listening query is told to rerun. Row reads come in two
 * forms: one takes a mapper over the thirteen columns, and the other builds Expense_entry through
 * that mapper.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which provides notifyQueries and the driver used by every statement and
 * query below.
 */
public class ExpenseEntryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads only live rows (is_deleted = 0), ordered by item_id, then date, then created_at, and in
   * SQLite ascending order rows with a NULL date sort first within an item. The cursor is read by
   * position 0 to 12 in SELECT order, and only date, note, tx_id, deleted_at and synced_at may be
   * null. The other columns are asserted non-null, so a NULL there throws.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1379208241, arrayOf("expense_entry"), driver, "ExpenseEntry.sq",
      "selectAll",
      "SELECT expense_entry.id, expense_entry.item_id, expense_entry.label, expense_entry.amount, expense_entry.date, expense_entry.note, expense_entry.tx_id, expense_entry.order_index, expense_entry.created_at, expense_entry.updated_at, expense_entry.is_deleted, expense_entry.deleted_at, expense_entry.synced_at FROM expense_entry WHERE is_deleted = 0 ORDER BY item_id, date, created_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Passes each column straight through, in order, to the Expense_entry constructor.
   */
  public fun selectAll(): Query<Expense_entry> = selectAll { id, item_id, label, amount, date, note,
      tx_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Expense_entry(
      id,
      item_id,
      label,
      amount,
      date,
      note,
      tx_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Builds a SelectByItemQuery, which binds item_id each time the query runs; the cursor mapping
   * is the same as in selectAll.
   */
  public fun <T : Any> selectByItem(item_id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByItemQuery(item_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The lambda names its second parameter item_id_ so it does not shadow the item_id argument of
   * this method.
   */
  public fun selectByItem(item_id: String): Query<Expense_entry> = selectByItem(item_id) { id,
      item_id_, label, amount, date, note, tx_id, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Expense_entry(
      id,
      item_id_,
      label,
      amount,
      date,
      note,
      tx_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Always yields exactly one row, even for an item with no live entries, because count(*) gives 0
   * and coalesce turns a NULL sum into 0; that is why both non-null assertions hold. For example,
   * live entries of 1200 and 800 give n = 2 and total = 2000.
   */
  public fun <T : Any> totalForItem(item_id: String, mapper: (n: Long, total: Long) -> T): Query<T>
      = TotalForItemQuery(item_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun totalForItem(item_id: String): Query<TotalForItem> = totalForItem(item_id) { n, total ->
    TotalForItem(
      n,
      total
    )
  }

  /**
   * Sums only live entries that have a tx_id. For example, entries of 1200 with a tx_id and 800
   * without one give 1200, and an item with no such entries gives 0 through coalesce.
   */
  public fun paidForItem(item_id: String): Query<Long> = PaidForItemQuery(item_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects rows never synced (synced_at IS NULL) or changed since their last sync (synced_at <
   * updated_at), with no is_deleted filter, so soft-deleted rows are included as well. For
   * example, synced_at 100 with updated_at 150 is dirty, but synced_at 150 with updated_at 150 is
   * not. No ORDER BY is given, so row order is unspecified.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1723084190, arrayOf("expense_entry"), driver, "ExpenseEntry.sq",
      "selectDirty",
      "SELECT expense_entry.id, expense_entry.item_id, expense_entry.label, expense_entry.amount, expense_entry.date, expense_entry.note, expense_entry.tx_id, expense_entry.order_index, expense_entry.created_at, expense_entry.updated_at, expense_entry.is_deleted, expense_entry.deleted_at, expense_entry.synced_at FROM expense_entry WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectDirty(): Query<Expense_entry> = selectDirty { id, item_id, label, amount, date,
      note, tx_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Expense_entry(
      id,
      item_id,
      label,
      amount,
      date,
      note,
      tx_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches on id alone, with no is_deleted filter, so soft-deleted rows are returned too.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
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
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Names the lambda's first parameter id_ so it does not shadow the id argument of this method.
   */
  public fun selectByIdAnyState(id: String): Query<Expense_entry> = selectByIdAnyState(id) { id_,
      item_id, label, amount, date, note, tx_id, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Expense_entry(
      id_,
      item_id,
      label,
      amount,
      date,
      note,
      tx_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Columns not listed here (is_deleted, deleted_at, synced_at) take whatever defaults the table
   * defines.
   */
  public fun insert(
    id: String,
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The final argument, 10, is the placeholder count, and the binder indexes below are
    // zero-based in the same order as the column list; all three must change together.
    driver.execute(-834076403, """
        |INSERT INTO expense_entry(id, item_id, label, amount, date, note, tx_id, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, item_id)
          bindString(2, label)
          bindLong(3, amount)
          // bindString accepts null here, so a missing date, note or tx_id is stored as SQL NULL.
          bindString(4, date)
          bindString(5, note)
          bindString(6, tx_id)
          bindLong(7, order_index)
          bindLong(8, created_at)
          bindLong(9, updated_at)
        }
    // Emitting "expense_entry" tells every query registered under that key, including all four
    // inner query classes, that its results may have changed.
    notifyQueries(-834076403) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Arguments follow placeholder order, with id last because it binds to the WHERE clause. Raising
   * updated_at above synced_at makes the row show up in selectDirty.
   */
  public fun update(
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-489130211, """
        |UPDATE expense_entry SET label = ?, amount = ?, date = ?, note = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, label)
          bindLong(1, amount)
          bindString(2, date)
          bindString(3, note)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(-489130211) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Passing a null tx_id clears the link, which drops the entry's amount from paidForItem.
   */
  public fun setTx(
    tx_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1228987826, """
        |UPDATE expense_entry SET tx_id = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, tx_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1228987826) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Unlike update, this also overwrites item_id, tx_id and order_index. It leaves is_deleted,
   * deleted_at and synced_at untouched, and updated_at takes whatever value the caller supplies.
   */
  public fun updateFromRemote(
    item_id: String,
    label: String,
    amount: Long,
    date: String?,
    note: String?,
    tx_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1455417229, """
        |UPDATE expense_entry SET item_id = ?, label = ?, amount = ?, date = ?, note = ?, tx_id = ?, order_index = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, item_id)
          bindString(1, label)
          bindLong(2, amount)
          bindString(3, date)
          bindString(4, note)
          bindString(5, tx_id)
          bindLong(6, order_index)
          bindLong(7, updated_at)
          bindString(8, id)
        }
    notifyQueries(1455417229) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Keeps the row and only sets the flag, so selectByIdAnyState and selectDirty still see it,
   * while the live-only reads drop it. The new updated_at makes the deletion appear in
   * selectDirty.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(866718409, """
        |UPDATE expense_entry SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(866718409) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Soft-delete every live entry of every item in a list.
   */
  public fun softDeleteForList(
    deleted_at: Long?,
    updated_at: Long,
    list_id: String,
  ) {
    // The is_deleted = 0 guard leaves rows that are already deleted alone, so their earlier
    // deleted_at and updated_at survive. Item ids come from expense_list_item through the
    // subquery, but only the expense_entry key is notified.
    driver.execute(-1410095618, """
        |UPDATE expense_entry SET is_deleted = 1, deleted_at = ?, updated_at = ?
        |WHERE is_deleted = 0 AND item_id IN (SELECT id FROM expense_list_item WHERE list_id = ?)
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, list_id)
        }
    notifyQueries(-1410095618) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Clears both the flag and deleted_at and bumps updated_at, so the restore itself becomes dirty
   * for sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-946184518, """
        |UPDATE expense_entry SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-946184518) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Stamps synced_at only when the row's updated_at is not newer than the updated_at value passed
   * in. For example, if a row was sent with updated_at 150 but edited locally to 170 before this
   * call, the guard fails, synced_at stays unchanged, and the row remains dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(2069612027, """
        |UPDATE expense_entry SET synced_at = ? WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(2069612027) { emit ->
      emit("expense_entry")
    }
  }

  /**
   * Holds item_id so the value is bound again on every execution, including reruns after a
   * notification.
   */
  private inner class SelectByItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under the same "expense_entry" key that every write method emits.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("expense_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_entry", listener = listener)
    }

    /**
     * Returns live rows of one item ordered by date, then created_at, with the single placeholder
     * bound to item_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1919706246,
        """SELECT expense_entry.id, expense_entry.item_id, expense_entry.label, expense_entry.amount, expense_entry.date, expense_entry.note, expense_entry.tx_id, expense_entry.order_index, expense_entry.created_at, expense_entry.updated_at, expense_entry.is_deleted, expense_entry.deleted_at, expense_entry.synced_at FROM expense_entry WHERE item_id = ? AND is_deleted = 0 ORDER BY date, created_at""",
        mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "ExpenseEntry.sq:selectByItem"
  }

  private inner class TotalForItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_entry", listener = listener)
    }

    /**
     * The aggregate SQL with its coalesce default; the placeholder count of 1 matches the one bind
     * below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(694249196,
        """SELECT count(*) AS n, coalesce(sum(amount), 0) AS total FROM expense_entry WHERE item_id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "ExpenseEntry.sq:totalForItem"
  }

  private inner class PaidForItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_entry", listener = listener)
    }

    /**
     * The tx_id IS NOT NULL filter is the only difference from the total query's conditions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-525976260,
        """SELECT coalesce(sum(amount), 0) AS paid FROM expense_entry WHERE item_id = ? AND is_deleted = 0 AND tx_id IS NOT NULL""",
        mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "ExpenseEntry.sq:paidForItem"
  }

  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_entry", listener = listener)
    }

    /**
     * Looks up a single id with no is_deleted condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1759327385,
        """SELECT expense_entry.id, expense_entry.item_id, expense_entry.label, expense_entry.amount, expense_entry.date, expense_entry.note, expense_entry.tx_id, expense_entry.order_index, expense_entry.created_at, expense_entry.updated_at, expense_entry.is_deleted, expense_entry.deleted_at, expense_entry.synced_at FROM expense_entry WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ExpenseEntry.sq:selectByIdAnyState"
  }
}
