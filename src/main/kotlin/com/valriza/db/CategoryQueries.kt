/*
 * Wraps the category table: each select returns a Query that reads ten columns per row and passes
 * them to a caller's mapper or builds a Category, and each write runs one statement on the driver,
 * then calls notifyQueries so listening queries re-run. Soft deletion uses is_deleted and
 * deleted_at, so selectAll and selectById hide deleted rows while selectByIdAnyState and
 * selectDirty return them. Sync state compares synced_at with updated_at: a row stays dirty until
 * markSynced stores a sync time for an edit that has not since been replaced.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can group several of these writes in one transaction on the
 * same driver.
 */
public class CategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, ordered by order_index, with ties broken by name. The
   * !! reads assume those eight columns are never null; only deleted_at and synced_at may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(2049935021, arrayOf("category"), driver, "Category.sq", "selectAll",
      "SELECT category.id, category.name, category.color, category.icon, category.order_index, category.created_at, category.updated_at, category.is_deleted, category.deleted_at, category.synced_at FROM category WHERE is_deleted = 0 ORDER BY order_index, name") {
      // Cursor indexes follow the SELECT list order, 0 for id through 9 for synced_at, so any
      // change to that list must shift these indexes to match.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Builds a Category from each row, with fields in the same order as the columns.
   */
  public fun selectAll(): Query<Category> = selectAll { id, name, color, icon, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Category(
      id,
      name,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Binds id each time the query runs. It yields no row for an id that is missing or soft-deleted.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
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
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * id_ is the row's id column, while id is the argument being looked up.
   */
  public fun selectById(id: String): Query<Category> = selectById(id) { id_, name, color, icon,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Category(
      id_,
      name,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when synced_at is null or older than updated_at. For example, synced_at 100
   * with updated_at 150 is dirty, and synced_at 150 is clean. Soft-deleted rows are included, so
   * deletions are returned here too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1399743010, arrayOf("category"), driver, "Category.sq", "selectDirty",
      "SELECT category.id, category.name, category.color, category.icon, category.order_index, category.created_at, category.updated_at, category.is_deleted, category.deleted_at, category.synced_at FROM category WHERE synced_at IS NULL OR synced_at < updated_at") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectDirty(): Query<Category> = selectDirty { id, name, color, icon, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Category(
      id,
      name,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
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
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Category> = selectByIdAnyState(id) { id_, name,
      color, icon, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Category(
      id_,
      name,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not set here, so they take the table's defaults.
   */
  public fun insert(
    id: String,
    name: String,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-1673988079, """
        |INSERT INTO category(id, name, color, icon, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, color)
          bindString(3, icon)
          bindLong(4, order_index)
          bindLong(5, created_at)
          bindLong(6, updated_at)
        }
    // Notifies every query listening on category, such as selectAll, so it re-runs.
    notifyQueries(-1673988079) { emit ->
      emit("category")
    }
  }

  /**
   * Leaves synced_at alone, so passing an updated_at later than synced_at puts the row back in
   * selectDirty. It does not check is_deleted, so it also changes soft-deleted rows.
   */
  public fun update(
    name: String,
    color: String,
    icon: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1329041887, """
        |UPDATE category
        |SET name = ?, color = ?, icon = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, name)
          bindString(1, color)
          bindString(2, icon)
          bindLong(3, order_index)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(-1329041887) { emit ->
      emit("category")
    }
  }

  /**
   * Also sets updated_at, so the deletion makes the row dirty and selectDirty picks it up.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(184412109, "UPDATE category SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(184412109) { emit ->
      emit("category")
    }
  }

  /**
   * Clears deleted_at and sets updated_at, so the restored row appears in selectAll again and
   * shows as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-1213642698, "UPDATE category SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1213642698) { emit ->
      emit("category")
    }
  }

  /**
   * Removes the row entirely. Unlike softDelete, this leaves nothing for selectDirty to report.
   */
  public fun hardDelete(id: String) {
    driver.execute(4349902, "DELETE FROM category WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(4349902) { emit ->
      emit("category")
      // Also notifies listeners on objective, so queries over that table re-run after this delete.
      emit("objective")
    }
  }

  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Writes only if the row's updated_at is not newer than the value passed in. For example, if
    // the caller passes 150 but the row was edited meanwhile to 200, no row changes and the row
    // stays dirty.
    driver.execute(1387305727, "UPDATE category SET synced_at = ? WHERE id = ? AND updated_at <= ?", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1387305727) { emit ->
      emit("category")
    }
  }

  /**
   * Keeps id so every run, including re-runs after a notification, binds the same value.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole category table, so any write to category re-runs this query, even one
     * to another id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("category", listener = listener)
    }

    /**
     * Filters on is_deleted = 0 in addition to id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-876482490,
        """SELECT category.id, category.name, category.color, category.icon, category.order_index, category.created_at, category.updated_at, category.is_deleted, category.deleted_at, category.synced_at FROM category WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:selectById"
  }

  /**
   * Same as SelectByIdQuery but without the is_deleted filter, so soft-deleted rows are still
   * found.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("category", listener = listener)
    }

    /**
     * Binds the one parameter, id, each time the query runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(467950699,
        """SELECT category.id, category.name, category.color, category.icon, category.order_index, category.created_at, category.updated_at, category.is_deleted, category.deleted_at, category.synced_at FROM category WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:selectByIdAnyState"
  }
}
