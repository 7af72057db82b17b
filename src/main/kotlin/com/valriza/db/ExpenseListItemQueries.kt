/*
 * Gives typed Kotlin access to the expense_list_item table. Reads return Query objects that run
 * their SELECT through the driver when executed and pass each cursor row to a mapper. Writes run
 * their statement at once and then notify listeners registered on the table, so any subscribed
 * Query runs again. Most reads hide rows with is_deleted = 1; selectDirty and selectByIdAnyState
 * do not. Every write except hardDelete and markSynced sets updated_at, so the row counts as dirty
 * (synced_at null or older than updated_at) until markSynced stamps it.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl and so shares its driver with transaction handling, which lets callers
 * group several of these writes inside one transaction block.
 */
public class ExpenseListItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indices 0 to 12 follow the SELECT column order, so a change to either must be made
   * in both. Columns read with !! must not hold NULL, while actual, cat_id, deleted_at and
   * synced_at may. Ordering by list_id then order_index groups items by list: rows (B,0), (A,2),
   * (A,1) come back as (A,1), (A,2), (B,0).
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual: Long?,
    cat_id: String?,
    is_done: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-859468774, arrayOf("expense_list_item"), driver,
      "ExpenseListItem.sq", "selectAll",
      """SELECT expense_list_item.id, expense_list_item.list_id, expense_list_item.name, expense_list_item.planned, expense_list_item.actual, expense_list_item.cat_id, expense_list_item.is_done, expense_list_item.order_index, expense_list_item.created_at, expense_list_item.updated_at, expense_list_item.is_deleted, expense_list_item.deleted_at, expense_list_item.synced_at FROM expense_list_item WHERE is_deleted = 0 ORDER BY list_id, order_index""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Builds an Expense_list_item from the thirteen values in the same positional order. The name
   * actual_ is used for the parameter that carries the actual column.
   */
  public fun selectAll(): Query<Expense_list_item> = selectAll { id, list_id, name, planned,
      actual_, cat_id, is_done, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Expense_list_item(
      id,
      list_id,
      name,
      planned,
      actual_,
      cat_id,
      is_done,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * The list_id argument is stored in SelectByListQuery and bound each time the query runs. The
   * mapper is the same positional cursor mapping used by selectAll.
   */
  public fun <T : Any> selectByList(list_id: String, mapper: (
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual: Long?,
    cat_id: String?,
    is_done: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByListQuery(list_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The lambda parameter is named list_id_ so it does not shadow the function's own list_id
   * argument. Values still pass to Expense_list_item by position.
   */
  public fun selectByList(list_id: String): Query<Expense_list_item> = selectByList(list_id) { id,
      list_id_, name, planned, actual_, cat_id, is_done, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Expense_list_item(
      id,
      list_id_,
      name,
      planned,
      actual_,
      cat_id,
      is_done,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns no rows for a soft-deleted item, because SelectByIdQuery filters on is_deleted = 0.
   * Use selectByIdAnyState to reach such rows.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual: Long?,
    cat_id: String?,
    is_done: Long,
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
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectById(id: String): Query<Expense_list_item> = selectById(id) { id_, list_id, name,
      planned, actual_, cat_id, is_done, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Expense_list_item(
      id_,
      list_id,
      name,
      planned,
      actual_,
      cat_id,
      is_done,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Picks rows that need syncing, soft-deleted ones included, with no ORDER BY. For example,
   * updated_at 200 with synced_at 150 is dirty, and synced_at NULL is dirty. With synced_at 200
   * the row is clean until the next write raises updated_at.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual: Long?,
    cat_id: String?,
    is_done: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1313080309, arrayOf("expense_list_item"), driver,
      "ExpenseListItem.sq", "selectDirty",
      """SELECT expense_list_item.id, expense_list_item.list_id, expense_list_item.name, expense_list_item.planned, expense_list_item.actual, expense_list_item.cat_id, expense_list_item.is_done, expense_list_item.order_index, expense_list_item.created_at, expense_list_item.updated_at, expense_list_item.is_deleted, expense_list_item.deleted_at, expense_list_item.synced_at FROM expense_list_item WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectDirty(): Query<Expense_list_item> = selectDirty { id, list_id, name, planned,
      actual_, cat_id, is_done, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Expense_list_item(
      id,
      list_id,
      name,
      planned,
      actual_,
      cat_id,
      is_done,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, so it finds a row in either state, for example before calling
   * restore or hardDelete on it.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual: Long?,
    cat_id: String?,
    is_done: Long,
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
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Expense_list_item> = selectByIdAnyState(id) { id_,
      list_id, name, planned, actual_, cat_id, is_done, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Expense_list_item(
      id_,
      list_id,
      name,
      planned,
      actual_,
      cat_id,
      is_done,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Binds ten values in column order, and the count 10 passed to execute must match the ten
   * placeholders. is_deleted, deleted_at and synced_at are not set by this statement.
   */
  public fun insert(
    id: String,
    list_id: String,
    name: String,
    planned: Long,
    actual_: Long?,
    cat_id: String?,
    is_done: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(764260804,
        """
        |INSERT INTO expense_list_item(id, list_id, name, planned, actual, cat_id, is_done, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indices start at 0 and follow the order of the ? placeholders, not the order of
          // the Kotlin parameters.
          bindString(0, id)
          bindString(1, list_id)
          bindString(2, name)
          bindLong(3, planned)
          // A null actual_ is bound as SQL NULL.
          bindLong(4, actual_)
          bindString(5, cat_id)
          bindLong(6, is_done)
          bindLong(7, order_index)
          bindLong(8, created_at)
          bindLong(9, updated_at)
        }
    // Marks the expense_list_item table as changed so that listeners on it, such as the Query
    // objects above, run again. Inside a transaction this notification waits until the transaction
    // ends.
    notifyQueries(764260804) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * id comes last because its placeholder sits in the WHERE clause after the seven SET values, at
   * bind index 7. list_id and created_at are never changed by this statement.
   */
  public fun update(
    name: String,
    planned: Long,
    actual_: Long?,
    cat_id: String?,
    is_done: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1109206996,
        """
        |UPDATE expense_list_item
        |SET name = ?, planned = ?, actual = ?, cat_id = ?, is_done = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 8) {
          bindString(0, name)
          bindLong(1, planned)
          bindLong(2, actual_)
          bindString(3, cat_id)
          bindLong(4, is_done)
          bindLong(5, order_index)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(1109206996) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Passing null clears the recorded actual amount. The update also sets updated_at, so the row
   * becomes dirty.
   */
  public fun setActual(
    actual_: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(914993573, """UPDATE expense_list_item SET actual = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, actual_)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(914993573) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * The CASE turns 1 into 0 and any other value into 1: is_done 0 becomes 1, 1 becomes 0, and 5
   * becomes 1.
   */
  public fun toggleDone(updated_at: Long, id: String) {
    driver.execute(-70124927,
        """UPDATE expense_list_item SET is_done = CASE is_done WHEN 1 THEN 0 ELSE 1 END, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-70124927) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Affects only the live items of one list, clearing is_done and actual on each of them.
   * Soft-deleted items keep their values. Listeners are notified even when no row matched.
   */
  public fun resetForList(updated_at: Long, list_id: String) {
    driver.execute(-629730429,
        """UPDATE expense_list_item SET is_done = 0, actual = NULL, updated_at = ? WHERE list_id = ? AND is_deleted = 0""",
        2) {
          bindLong(0, updated_at)
          bindString(1, list_id)
        }
    notifyQueries(-629730429) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Keeps the row but hides it from selectAll, selectByList and selectById. Because updated_at is
   * set, it still appears in selectDirty, and selectByIdAnyState still finds it.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(187207680,
        """UPDATE expense_list_item SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(187207680) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Reverses softDelete by setting is_deleted to 0 and deleted_at to NULL, and sets updated_at so
   * the restore itself is synced.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1357628643,
        """UPDATE expense_list_item SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1357628643) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Removes the row outright, so it no longer appears in any query here, selectDirty included.
   */
  public fun hardDelete(id: String) {
    driver.execute(7145473, """DELETE FROM expense_list_item WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(7145473) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Stamps synced_at only if the row has not changed since the given updated_at. Example: a sync
   * sends a row with updated_at 100, the row is then edited to 120, and markSynced(…, 100) matches
   * nothing, so the row stays dirty. markSynced leaves updated_at unchanged.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(1390101298, """UPDATE expense_list_item SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1390101298) { emit ->
      emit("expense_list_item")
    }
  }

  /**
   * Keeps list_id for re-execution. Listeners are registered by table name, so a write to any
   * list's items reruns this query.
   */
  private inner class SelectByListQuery<out T : Any>(
    public val list_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list_item", listener = listener)
    }

    /**
     * Runs on every execution of the query, binding list_id to the single placeholder, and returns
     * live items ordered by order_index.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(-2094408580,
        """SELECT expense_list_item.id, expense_list_item.list_id, expense_list_item.name, expense_list_item.planned, expense_list_item.actual, expense_list_item.cat_id, expense_list_item.is_done, expense_list_item.order_index, expense_list_item.created_at, expense_list_item.updated_at, expense_list_item.is_deleted, expense_list_item.deleted_at, expense_list_item.synced_at FROM expense_list_item WHERE list_id = ? AND is_deleted = 0 ORDER BY order_index""", mapper, 1) {
      bindString(0, list_id)
    }

    /**
     * Label used when the query is printed.
     */
    override fun toString(): String = "ExpenseListItem.sq:selectByList"
  }

  /**
   * Same listener wiring as SelectByListQuery, but the query filters on id and is_deleted = 0.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list_item", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(-873686919,
        """SELECT expense_list_item.id, expense_list_item.list_id, expense_list_item.name, expense_list_item.planned, expense_list_item.actual, expense_list_item.cat_id, expense_list_item.is_done, expense_list_item.order_index, expense_list_item.created_at, expense_list_item.updated_at, expense_list_item.is_deleted, expense_list_item.deleted_at, expense_list_item.synced_at FROM expense_list_item WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ExpenseListItem.sq:selectById"
  }

  /**
   * Same as SelectByIdQuery except that it has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("expense_list_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("expense_list_item", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>):
        QueryResult<R> = driver.executeQuery(-997645922,
        """SELECT expense_list_item.id, expense_list_item.list_id, expense_list_item.name, expense_list_item.planned, expense_list_item.actual, expense_list_item.cat_id, expense_list_item.is_done, expense_list_item.order_index, expense_list_item.created_at, expense_list_item.updated_at, expense_list_item.is_deleted, expense_list_item.deleted_at, expense_list_item.synced_at FROM expense_list_item WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ExpenseListItem.sq:selectByIdAnyState"
  }
}
