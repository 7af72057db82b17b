/*
 * Wraps the SQL for the pomodoro_check table around a SqlDriver. Read methods return Query objects
 * whose cursor lambdas pass the eleven columns by position to a caller's mapper, or build a
 * Pomodoro_check. Write methods run one statement and then notify every query listening on the
 * "pomodoro_check" key, so live queries re-run. Sync tracking compares timestamps: writes that
 * take an updated_at store the caller's value, selectDirty picks rows whose synced_at is null or
 * older, and markSynced stamps synced_at only while updated_at is unchanged. Passing an updated_at
 * that does not grow on each edit can hide that edit from selectDirty.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class PomodoroCheckQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the live, non-deleted checks of one item. Cursor positions 0–10 follow the SELECT
   * column order. The !! reads throw if a NULL shows up in id, item_id, label or any integer
   * column except deleted_at and synced_at. Those two and note reach the mapper as nullable
   * values.
   */
  public fun <T : Any> selectByItem(item_id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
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
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda parameter is named item_id_ because item_id is already the function's argument name
   * in this scope.
   */
  public fun selectByItem(item_id: String): Query<Pomodoro_check> = selectByItem(item_id) { id,
      item_id_, label, note, checked, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Pomodoro_check(
      id,
      item_id_,
      label,
      note,
      checked,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Includes soft-deleted rows, so deletions reach the sync as well. For example, synced_at 100
   * with updated_at 150 is dirty, and synced_at 150 with updated_at 150 is not. This takes no
   * arguments, so it uses the Query factory with the fixed table key instead of a custom inner
   * class.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1814788725, arrayOf("pomodoro_check"), driver, "PomodoroCheck.sq",
      "selectDirty", "SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Maps each dirty row into a Pomodoro_check with the same column order as the generic overload.
   */
  public fun selectDirty(): Query<Pomodoro_check> = selectDirty { id, item_id, label, note, checked,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id,
      label,
      note,
      checked,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectByItem and selectAll, this does not filter on is_deleted, so it can load a
   * soft-deleted row, for example before restore. The result is empty when no row has the id.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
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
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Pomodoro_check> = selectByIdAnyState(id) { id_,
      item_id, label, note, checked, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Pomodoro_check(
      id_,
      item_id,
      label,
      note,
      checked,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Covers every item's checks but sorts only by order_index. Rows with equal order_index
   * therefore come back in no fixed order, unlike selectByItem, which breaks ties by created_at.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1391828228, arrayOf("pomodoro_check"), driver, "PomodoroCheck.sq",
      "selectAll", "SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE is_deleted = 0 ORDER BY order_index")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectAll(): Query<Pomodoro_check> = selectAll { id, item_id, label, note, checked,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id,
      label,
      note,
      checked,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Inserts a new row. is_deleted, deleted_at and synced_at are not bound, so they take whatever
   * defaults the table defines.
   */
  public fun insert(
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The integer is the statement's identifier for the driver's statement cache and for
    // notifyQueries. The trailing 8 is the number of bound parameters and must match the
    // placeholders.
    driver.execute(1070553370, """
        |INSERT INTO pomodoro_check(id, item_id, label, note, checked, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, item_id)
          bindString(2, label)
          bindString(3, note)
          bindLong(4, checked)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Runs after the execute call returns, so listeners re-query data that already holds the new
    // row.
    notifyQueries(1070553370) { emit ->
      emit("pomodoro_check")
    }
  }

  /**
   * Matches on id alone, so a soft-deleted row can also be changed. Its new updated_at makes it
   * dirty again.
   */
  public fun updateChecked(
    checked: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1402148125, """UPDATE pomodoro_check SET checked = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, checked)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1402148125) { emit ->
      emit("pomodoro_check")
    }
  }

  public fun updateLabel(
    label: String,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    // bindString takes the nullable note, so a null note is stored as NULL.
    driver.execute(1033021930, """UPDATE pomodoro_check SET label = ?, note = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, label)
          bindString(1, note)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1033021930) { emit ->
      emit("pomodoro_check")
    }
  }

  /**
   * Keeps the row rather than deleting it. selectDirty can then still find it by the new
   * updated_at and pass the deletion on to sync.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1257938006, """UPDATE pomodoro_check SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1257938006) { emit ->
      emit("pomodoro_check")
    }
  }

  // Rows changed after the given updated_at stay dirty.
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // For example, a sync reads a row with updated_at 150 and the user then edits it to 200.
    // markSynced with 150 matches nothing, and the row stays dirty for the next pass. An unknown
    // id also matches nothing, and no error is raised.
    driver.execute(-1834135672, """UPDATE pomodoro_check SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Fires even when the WHERE matched no row.
    notifyQueries(-1834135672) { emit ->
      emit("pomodoro_check")
    }
  }

  /**
   * Overwrites every data column, including created_at, but leaves is_deleted, deleted_at and
   * synced_at as they are.
   */
  public fun update(
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1415499562, """
        |UPDATE pomodoro_check
        |SET item_id = ?, label = ?, note = ?, checked = ?, order_index = ?, created_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 8) {
          bindString(0, item_id)
          bindString(1, label)
          bindString(2, note)
          bindLong(3, checked)
          bindLong(4, order_index)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(1415499562) { emit ->
      emit("pomodoro_check")
    }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at. The new updated_at marks the row
   * dirty so sync picks up the restore.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2032203699, """UPDATE pomodoro_check SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-2032203699) { emit ->
      emit("pomodoro_check")
    }
  }

  /**
   * Stores item_id so that each re-execution triggered by a table notification binds the same
   * item.
   */
  private inner class SelectByItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table key that the write methods emit, which is what makes this
     * query re-run after writes.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    /**
     * created_at is the tie-breaker, so checks with the same order_index come back in
     * insertion-time order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(380171719, """
    |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check
    |WHERE item_id = ? AND is_deleted = 0
    |ORDER BY order_index, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, item_id)
    }

    /**
     * Gives the label the query is known by, made from the .sq file name and the query name.
     */
    override fun toString(): String = "PomodoroCheck.sq:selectByItem"
  }

  /**
   * Stores the id so that re-execution after a notification looks up the same row, whatever its
   * deletion state.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    /**
     * Has no ORDER BY, since the lookup on id is expected to return at most one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(378304500, """
    |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PomodoroCheck.sq:selectByIdAnyState"
  }
}
