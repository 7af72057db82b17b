/*
 * Reads and writes the pomodoro_check table, which holds ordered, checkable sub-items grouped
 * under an item_id. Rows are soft-deleted by flag, and sync is tracked by comparing synced_at with
 * updated_at. Each select returns a Query whose mapper turns cursor columns 0 to 13, in SELECT
 * order, into a caller-built value or a Pomodoro_check; the parameterised selects are backed by
 * private inner Query classes that keep their arguments and re-run their SQL on every execution.
 * Each write runs one statement through the driver and then calls notifyQueries for
 * pomodoro_check, which tells every listener registered on that table that its results may have
 * changed. Writes that bump updated_at make a row show up in selectDirty until markSynced stores a
 * synced_at at or past that value.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the notifyQueries used after every write and lets callers
 * group several of these writes in one transaction.
 */
public class PomodoroCheckQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the live sub-items of one item, ordered by order_index, with created_at breaking ties.
   * The mapper reads each column by position: non-null columns are read with !!, and note,
   * source_type, source_id, estimated_minutes, deleted_at and synced_at may be null. Reordering
   * the column list in SelectByItemQuery therefore means changing these indices as well.
   */
  public fun <T : Any> selectByItem(item_id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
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
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * Same query mapped to Pomodoro_check; the lambda names its second argument item_id_ so it does
   * not shadow the item_id parameter.
   */
  public fun selectByItem(item_id: String): Query<Pomodoro_check> = selectByItem(item_id) { id, item_id_, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id_,
      label,
      note,
      checked,
      order_index,
      source_type,
      source_id,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows still to sync: those never synced (synced_at NULL) or edited after the last sync.
   * There is no is_deleted filter, so soft-deleted rows come back too and their deletion can be
   * passed on. Example: updated_at 200 with synced_at 150 is dirty; once synced_at holds 200 or
   * more the row is not. The query takes no arguments, so it is built directly on Query instead of
   * an inner class.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1814788725, arrayOf("pomodoro_check"), driver, "PomodoroCheck.sq", "selectDirty", """
      |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.source_type, pomodoro_check.source_id, pomodoro_check.estimated_minutes, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE synced_at IS NULL OR synced_at < updated_at
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  public fun selectDirty(): Query<Pomodoro_check> = selectDirty { id, item_id, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id,
      label,
      note,
      checked,
      order_index,
      source_type,
      source_id,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one row by id whatever its is_deleted value, so soft-deleted rows can still be found;
   * an unknown id yields no row.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id_: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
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
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * The mapper names its first argument id_ to avoid clashing with the id parameter.
   */
  public fun selectByIdAnyState(id: String): Query<Pomodoro_check> = selectByIdAnyState(id) { id_, item_id, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id_,
      item_id,
      label,
      note,
      checked,
      order_index,
      source_type,
      source_id,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the live rows of every item, ordered only by order_index. Sub-items of different items
   * therefore interleave, and rows with equal order_index values have no fixed order among
   * themselves.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1391828228, arrayOf("pomodoro_check"), driver, "PomodoroCheck.sq",
      "selectAll", """
  |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.source_type, pomodoro_check.source_id, pomodoro_check.estimated_minutes, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE is_deleted = 0 ORDER BY order_index
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  public fun selectAll(): Query<Pomodoro_check> = selectAll { id, item_id, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id,
      label,
      note,
      checked,
      order_index,
      source_type,
      source_id,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Creates a row without source_type, source_id, estimated_minutes or the delete and sync
   * columns. Those columns take whatever the table defines for them, which is NULL for any column
   * without a default. A null note binds SQL NULL.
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
    // Runs only after the statement returns, so listeners re-query once the row exists; a
    // statement that throws skips the notification.
    notifyQueries(1070553370) { emit -> emit("pomodoro_check") }
  }

  /**
   * Works like insert but also stores the source fields, which countBySourceInItem later matches
   * on within an item.
   */
  public fun insertFull(
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-1475685687, """
        |INSERT INTO pomodoro_check(id, item_id, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, item_id)
          bindString(2, label)
          bindString(3, note)
          bindLong(4, checked)
          bindLong(5, order_index)
          bindString(6, source_type)
          bindString(7, source_id)
          bindLong(8, estimated_minutes)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    notifyQueries(-1475685687) { emit -> emit("pomodoro_check") }
  }

  /**
   * Has no is_deleted condition, so it changes soft-deleted rows too. The new updated_at makes the
   * row dirty whenever it exceeds the stored synced_at. An unknown id changes nothing and raises
   * no error.
   */
  public fun updateChecked(
    checked: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1402148125, """UPDATE pomodoro_check SET checked = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, checked)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1402148125) { emit -> emit("pomodoro_check") }
  }

  /**
   * Writes note exactly as given, so passing null clears an existing note rather than keeping it.
   */
  public fun updateLabel(
    label: String,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1033021930, """UPDATE pomodoro_check SET label = ?, note = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, label)
          bindString(1, note)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1033021930) { emit -> emit("pomodoro_check") }
  }

  /**
   * Marks one row deleted but keeps it. The row drops out of selectByItem, selectAll and maxOrder,
   * yet selectDirty and the AnyState lookups still see it. Calling this on a row that is already
   * deleted overwrites deleted_at and updated_at again.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1257938006, """UPDATE pomodoro_check SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1257938006) { emit -> emit("pomodoro_check") }
  }

  /**
   * The is_deleted = 0 condition leaves earlier-deleted rows untouched, so they keep their older
   * deleted_at and updated_at and are not made dirty again.
   */
  public fun softDeleteByItem(
    deleted_at: Long?,
    updated_at: Long,
    item_id: String,
  ) {
    driver.execute(811165696, """UPDATE pomodoro_check SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE item_id = ? AND is_deleted = 0""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, item_id)
        }
    notifyQueries(811165696) { emit -> emit("pomodoro_check") }
  }

  /**
   * Only live rows with checked = 0 change, so rows already checked keep their updated_at.
   * Example: three live rows with checked 1, 0, 0 get the new timestamp on the last two only.
   */
  public fun checkAllByItem(updated_at: Long, item_id: String) {
    driver.execute(-964957628, """UPDATE pomodoro_check SET checked = 1, updated_at = ? WHERE item_id = ? AND is_deleted = 0 AND checked = 0""", 2) {
          bindLong(0, updated_at)
          bindString(1, item_id)
        }
    notifyQueries(-964957628) { emit -> emit("pomodoro_check") }
  }

  // Rows changed after the given updated_at stay dirty.
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Example: a row read with updated_at 200 and then edited to 250 does not match a call made
    // with 200, so synced_at keeps its old value and selectDirty still returns the row. When the
    // row does match, it becomes clean only if the stored synced_at is at least updated_at; a null
    // synced_at leaves it dirty.
    driver.execute(-1834135672, """UPDATE pomodoro_check SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1834135672) { emit -> emit("pomodoro_check") }
  }

  /**
   * Overwrites every content column, item_id included, so it can move a row to another item. It
   * leaves is_deleted, deleted_at and synced_at alone, so a deleted row stays deleted. id is bound
   * last, at index 10, to match the WHERE placeholder.
   */
  public fun update(
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1415499562, """
        |UPDATE pomodoro_check
        |SET item_id = ?, label = ?, note = ?, checked = ?, order_index = ?, source_type = ?, source_id = ?, estimated_minutes = ?, created_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 11) {
          bindString(0, item_id)
          bindString(1, label)
          bindString(2, note)
          bindLong(3, checked)
          bindLong(4, order_index)
          bindString(5, source_type)
          bindString(6, source_id)
          bindLong(7, estimated_minutes)
          bindLong(8, created_at)
          bindLong(9, updated_at)
          bindString(10, id)
        }
    notifyQueries(1415499562) { emit -> emit("pomodoro_check") }
  }

  /**
   * Clears the deletion and bumps updated_at, so the undelete is dirty too. The row keeps its old
   * order_index. Because maxOrder ignores deleted rows, that index may now equal the index of a
   * sub-item added while this row was deleted.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2032203699, """UPDATE pomodoro_check SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-2032203699) { emit -> emit("pomodoro_check") }
  }

  /**
   * Live sub-items of [item_id] that already point at the given source. A null source_id matches
   * rows whose source_id is NULL.
   */
  public fun countBySourceInItem(
    item_id: String,
    source_type: String?,
    source_id: String?,
    source_id_: String?,
  ): Query<Long> = CountBySourceInItemQuery(item_id, source_type, source_id, source_id_) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Highest order_index among the live sub-items of [item_id], or -1 when there is none, so the
   * next sub-item goes at max + 1.
   */
  public fun maxOrder(item_id: String): Query<Long> = MaxOrderQuery(item_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * First sub-item of [item_id] by order, deleted or not.
   */
  public fun <T : Any> selectByItemAnyState(item_id: String, mapper: (
    id: String,
    item_id: String,
    label: String,
    note: String?,
    checked: Long,
    order_index: Long,
    source_type: String?,
    source_id: String?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByItemAnyStateQuery(item_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * Pomodoro_check form of the lookup above. Because of LIMIT 1 it yields at most one row, and
   * none when the item has no sub-items at all.
   */
  public fun selectByItemAnyState(item_id: String): Query<Pomodoro_check> = selectByItemAnyState(item_id) { id, item_id_, label, note, checked, order_index, source_type, source_id, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_check(
      id,
      item_id_,
      label,
      note,
      checked,
      order_index,
      source_type,
      source_id,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Moves one row only. Nothing here shifts the other rows, so two rows can end up sharing one
   * order_index; selectByItem then orders them by created_at.
   */
  public fun updateOrderIndex(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(334607650, """UPDATE pomodoro_check SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(334607650) { emit -> emit("pomodoro_check") }
  }

  /**
   * Stores the four arguments and binds them each time execute runs. source_id and source_id_ fill
   * the two placeholders of one condition and should carry the same value. With "x" in both, a row
   * must have source_id "x". With null in both, source_id = NULL is never true, and the second
   * branch matches rows whose source_id is NULL. Different values widen the match: "x" and null
   * count both kinds of row.
   */
  private inner class CountBySourceInItemQuery<out T : Any>(
    public val item_id: String,
    public val source_type: String?,
    public val source_id: String?,
    public val source_id_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the pomodoro_check table, the same name every write here passes to
     * notifyQueries, so any insert or update in this class re-notifies this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    /**
     * source_type is compared with IS, which treats two NULLs as equal, so a null source_type
     * counts rows that have no type.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1052471402, """
    |SELECT COUNT(*) FROM pomodoro_check
    |WHERE item_id = ? AND is_deleted = 0 AND source_type IS ? AND (source_id = ? OR (? IS NULL AND source_id IS NULL))
    """.trimMargin(), mapper, 4) {
      bindString(0, item_id)
      bindString(1, source_type)
      bindString(2, source_id)
      bindString(3, source_id_)
    }

    override fun toString(): String = "PomodoroCheck.sq:countBySourceInItem"
  }

  /**
   * MAX over no rows gives NULL, and COALESCE turns that into -1, so the cursor always holds one
   * non-null value and the !! in maxOrder holds. Example: live orders 0, 1 and 4 give 4; an item
   * whose rows are all deleted gives -1, so the next index is 0.
   */
  private inner class MaxOrderQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1743558901, """
    |SELECT COALESCE(MAX(order_index), -1) AS max_order
    |FROM pomodoro_check
    |WHERE item_id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "PomodoroCheck.sq:maxOrder"
  }

  /**
   * Unlike SelectByItemQuery it has no is_deleted filter and stops after one row, so a deleted
   * sub-item with the lowest order_index is returned ahead of live ones.
   */
  private inner class SelectByItemAnyStateQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    /**
     * created_at breaks ties in order_index, so among rows sharing index 0 the one with the
     * smallest created_at comes first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1952202489, """
    |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.source_type, pomodoro_check.source_id, pomodoro_check.estimated_minutes, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check
    |WHERE item_id = ?
    |ORDER BY order_index, created_at
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "PomodoroCheck.sq:selectByItemAnyState"
  }

  /**
   * Backs selectByItem; the index-based mappers above depend on this query's column order.
   */
  private inner class SelectByItemQuery<out T : Any>(
    public val item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pomodoro_check", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pomodoro_check", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(380171719, """
    |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.source_type, pomodoro_check.source_id, pomodoro_check.estimated_minutes, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check
    |WHERE item_id = ? AND is_deleted = 0
    |ORDER BY order_index, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, item_id)
    }

    override fun toString(): String = "PomodoroCheck.sq:selectByItem"
  }

  /**
   * Matches on id alone, whatever the row's deletion state. It listens to the whole table, so an
   * edit to any row re-notifies it, not only edits to this id.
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

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(378304500, """
    |SELECT pomodoro_check.id, pomodoro_check.item_id, pomodoro_check.label, pomodoro_check.note, pomodoro_check.checked, pomodoro_check.order_index, pomodoro_check.source_type, pomodoro_check.source_id, pomodoro_check.estimated_minutes, pomodoro_check.created_at, pomodoro_check.updated_at, pomodoro_check.is_deleted, pomodoro_check.deleted_at, pomodoro_check.synced_at FROM pomodoro_check WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PomodoroCheck.sq:selectByIdAnyState"
  }
}
