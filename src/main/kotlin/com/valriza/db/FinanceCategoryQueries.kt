/*
 * Wraps CRUD and sync bookkeeping for the finance_category table over a single SqlDriver, using
 * soft deletion through the is_deleted, deleted_at and updated_at columns. Each read comes in two
 * forms: a generic one that hands the twelve columns, by position, to a caller mapper, and one
 * that builds a Finance_category from them. Reads with arguments use private Query subclasses that
 * keep the argument and bind it each time they run. Every write runs its SQL and then calls
 * notifyQueries with "finance_category", the same key that every read registers listeners under.
 * Live reads therefore re-run after any write made through this class.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every method shares the one driver given here, and the transaction support comes from
 * TransacterImpl.
 */
public class FinanceCategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper arguments follow the SELECT column order 0 to 11. The ten NOT-NULL-style columns are
   * forced with !!, while deleted_at and synced_at pass through as nullable. Soft-deleted rows are
   * skipped. Rows sort by type, then order_index, then name, so two "expense" rows with
   * order_index 0, "Food" and "Bills", come back as Bills then Food.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(2005958347, arrayOf("finance_category"), driver, "FinanceCategory.sq",
      "selectAll", """SELECT finance_category.id, finance_category.name, finance_category.type, finance_category.icon, finance_category.color, finance_category.is_default, finance_category.order_index, finance_category.created_at, finance_category.updated_at, finance_category.is_deleted, finance_category.deleted_at, finance_category.synced_at FROM finance_category WHERE is_deleted = 0 ORDER BY type, order_index, name""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Same query as the generic overload, with each row packed into a Finance_category in column
   * order.
   */
  public fun selectAll(): Query<Finance_category> = selectAll { id, name, type, icon, color,
      is_default, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Finance_category(
      id,
      name,
      type,
      icon,
      color,
      is_default,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Takes a parameter, so it needs SelectByTypeQuery to hold and bind type. Within a type, rows
   * sort by order_index, then name, and soft-deleted rows are excluded.
   */
  public fun <T : Any> selectByType(type: String, mapper: (
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByTypeQuery(type) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda's type column is named type_ so it stays distinct from the function's type
   * argument.
   */
  public fun selectByType(type: String): Query<Finance_category> = selectByType(type) { id, name,
      type_, icon, color, is_default, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Finance_category(
      id,
      name,
      type_,
      icon,
      color,
      is_default,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Soft-deleted rows are filtered out, so a tombstoned id gives an empty result here even though
   * the row still exists.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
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
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The row's id is received as id_ to keep it apart from the id argument being looked up.
   */
  public fun selectById(id: String): Query<Finance_category> = selectById(id) { id_, name, type,
      icon, color, is_default, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Finance_category(
      id_,
      name,
      type,
      icon,
      color,
      is_default,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when it was never synced (synced_at NULL) or was changed after its last sync.
   * For example, updated_at 200 with synced_at 150 is dirty, and synced_at 200 is not. There is no
   * is_deleted filter, so soft-deleted rows are returned here too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-711653764, arrayOf("finance_category"), driver, "FinanceCategory.sq",
      "selectDirty", """SELECT finance_category.id, finance_category.name, finance_category.type, finance_category.icon, finance_category.color, finance_category.is_default, finance_category.order_index, finance_category.created_at, finance_category.updated_at, finance_category.is_deleted, finance_category.deleted_at, finance_category.synced_at FROM finance_category WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Finance_category form of selectDirty, with the same rows and no ordering clause.
   */
  public fun selectDirty(): Query<Finance_category> = selectDirty { id, name, type, icon, color,
      is_default, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Finance_category(
      id,
      name,
      type,
      icon,
      color,
      is_default,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Includes tombstones.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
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
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Includes tombstones.
   */
  public fun selectByIdAnyState(id: String): Query<Finance_category> = selectByIdAnyState(id) {
      id_, name, type, icon, color, is_default, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Finance_category(
      id_,
      name,
      type,
      icon,
      color,
      is_default,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Only nine columns are written. is_deleted, deleted_at and synced_at are left to whatever the
   * table supplies for them.
   */
  public fun insert(
    id: String,
    name: String,
    type: String,
    icon: String,
    color: String,
    is_default: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 9 is the parameter count, and the bind indices are zero-based in the same order as the
    // placeholders.
    driver.execute(578954419, """
        |INSERT INTO finance_category(id, name, type, icon, color, is_default, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, type)
          bindString(3, icon)
          bindString(4, color)
          bindLong(5, is_default)
          bindLong(6, order_index)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Runs after the statement so that listeners re-querying finance_category see the new row.
    notifyQueries(578954419) { emit ->
      emit("finance_category")
    }
  }

  /**
   * is_default, is_deleted and synced_at are left alone. Raising updated_at past synced_at makes
   * the row show up in selectDirty again.
   */
  public fun update(
    name: String,
    type: String,
    icon: String,
    color: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // id is bound last because its placeholder is in the WHERE clause, after the six SET values.
    driver.execute(923900611, """
        |UPDATE finance_category
        |SET name = ?, type = ?, icon = ?, color = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, type)
          bindString(2, icon)
          bindString(3, color)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(923900611) { emit ->
      emit("finance_category")
    }
  }

  /**
   * Marks the row as a tombstone instead of removing it. After this the row drops out of
   * selectAll, selectByType and selectById, but selectByIdAnyState and selectDirty still return
   * it.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // bindLong receives deleted_at as a nullable Long, so the column can be written as NULL.
    driver.execute(-1178864785, """UPDATE finance_category SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1178864785) { emit ->
      emit("finance_category")
    }
  }

  /**
   * Reverses softDelete by clearing both the flag and deleted_at. The new updated_at makes the row
   * dirty again for sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-91901996, """UPDATE finance_category SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-91901996) { emit ->
      emit("finance_category")
    }
  }

  /**
   * Removes the row physically, so not even selectByIdAnyState or selectDirty can see it
   * afterwards.
   */
  public fun hardDelete(id: String) {
    driver.execute(-1358926992, """DELETE FROM finance_category WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1358926992) { emit ->
      emit("finance_category")
    }
  }

  /**
   * updated_at here is the version the caller synced. The row is only marked when its current
   * updated_at is not newer than that.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Worked case: a sync sends version 100, and a local edit meanwhile sets updated_at to 120.
    // Because 120 <= 100 fails, synced_at is not written and the row stays dirty for the next
    // pass.
    driver.execute(24028833, """UPDATE finance_category SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Fires even when the WHERE guard matched no row.
    notifyQueries(24028833) { emit ->
      emit("finance_category")
    }
  }

  /**
   * Keeps type so that every execution, including re-runs after a notification, binds the same
   * value.
   */
  private inner class SelectByTypeQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by the table name, which matches what every write emits in
     * notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("finance_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("finance_category", listener = listener)
    }

    /**
     * The fixed number identifies this statement to the driver. The single parameter is bound at
     * index 0 on each execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-629801273, """SELECT finance_category.id, finance_category.name, finance_category.type, finance_category.icon, finance_category.color, finance_category.is_default, finance_category.order_index, finance_category.created_at, finance_category.updated_at, finance_category.is_deleted, finance_category.deleted_at, finance_category.synced_at FROM finance_category WHERE type = ? AND is_deleted = 0 ORDER BY order_index, name""", mapper, 1) {
      bindString(0, type)
    }

    /**
     * Labels the query with its source file and name.
     */
    override fun toString(): String = "FinanceCategory.sq:selectByType"
  }

  /**
   * Holds id for selectById, and its SQL adds is_deleted = 0 to the id match.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table key, so any write to finance_category re-triggers this
     * lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("finance_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("finance_category", listener = listener)
    }

    /**
     * A soft-deleted id yields no rows because of the is_deleted = 0 condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2055207912, """SELECT finance_category.id, finance_category.name, finance_category.type, finance_category.icon, finance_category.color, finance_category.is_default, finance_category.order_index, finance_category.created_at, finance_category.updated_at, finance_category.is_deleted, finance_category.deleted_at, finance_category.synced_at FROM finance_category WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "FinanceCategory.sq:selectById"
  }

  /**
   * Holds id for selectByIdAnyState, and its SQL matches on id alone.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("finance_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("finance_category", listener = listener)
    }

    /**
     * With no is_deleted condition, tombstoned rows are returned with is_deleted and deleted_at as
     * stored.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-256530931, """SELECT finance_category.id, finance_category.name, finance_category.type, finance_category.icon, finance_category.color, finance_category.is_default, finance_category.order_index, finance_category.created_at, finance_category.updated_at, finance_category.is_deleted, finance_category.deleted_at, finance_category.synced_at FROM finance_category WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "FinanceCategory.sq:selectByIdAnyState"
  }
}
