/*
 * Provides typed access to the notebook table over a SqlDriver: reads map each row's eleven
 * columns in a fixed order into a caller-supplied mapper or a Notebook, and writes run a
 * parameterized statement. After each write it notifies listeners on the "notebook" table, so any
 * live Query built here re-runs. Deletion is two-step: softDelete flags a row and hides it from
 * selectAll and selectById, while hardDelete removes it. Sync tracking compares synced_at with
 * updated_at: selectDirty finds changed rows, and markSynced records the sync only if the row has
 * not changed since.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class NotebookQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows whose is_deleted is 0, sorted by order_index and then by name, so rows with
   * equal order_index come out alphabetically.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_265_159_952, arrayOf("notebook"), driver, "Notebook.sq", "selectAll",
      """SELECT notebook.id, notebook.name, notebook.icon, notebook.color, notebook.parent_id, notebook.order_index, notebook.created_at, notebook.updated_at, notebook.is_deleted, notebook.deleted_at, notebook.synced_at FROM notebook WHERE is_deleted = 0 ORDER BY order_index, name""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectAll(): Query<Notebook> = selectAll(::Notebook)

  /**
   * Wraps the filter "id = ? AND is_deleted = 0" in SelectByIdQuery, so a soft-deleted notebook
   * yields no row here.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectById(id: String): Query<Notebook> = selectById(id, ::Notebook)

  /**
   * Has no is_deleted filter, so soft-deleted rows are returned too, which lets deletions be
   * reported as changes. For example, synced_at 100 with updated_at 150 is dirty, synced_at 150
   * with updated_at 150 is not, and a null synced_at is always dirty.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-340_278_431, arrayOf("notebook"), driver, "Notebook.sq", "selectDirty",
      """SELECT notebook.id, notebook.name, notebook.icon, notebook.color, notebook.parent_id, notebook.order_index, notebook.created_at, notebook.updated_at, notebook.is_deleted, notebook.deleted_at, notebook.synced_at FROM notebook WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<Notebook> = selectDirty(::Notebook)

  /**
   * Same columns and mapping as selectById, but it also finds soft-deleted rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Notebook> = selectByIdAnyState(id, ::Notebook)

  /**
   * Binds only eight columns, so is_deleted, deleted_at and synced_at are not given values by this
   * statement.
   */
  public fun insert(
    id: String,
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-757_322_578, """
        |INSERT INTO notebook(id, name, icon, color, parent_id, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, icon)
          bindString(3, color)
          bindString(4, parent_id)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Runs after the statement so that listeners re-querying the table see the new row.
    notifyQueries(-757_322_578) { emit ->
      emit("notebook")
    }
  }

  /**
   * The parameter order matches the placeholder order, with id last for the WHERE clause. A caller
   * passing arguments by position must keep this order.
   */
  public fun update(
    name: String,
    icon: String,
    color: String,
    parent_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-412_376_386, """
        |UPDATE notebook
        |SET name = ?, icon = ?, color = ?, parent_id = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, icon)
          bindString(2, color)
          bindString(3, parent_id)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(-412_376_386) { emit ->
      emit("notebook")
    }
  }

  /**
   * Changes only parent_id and bumps updated_at, which makes the row show up again in selectDirty.
   */
  public fun setParent(
    parent_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(936_818_071,
        """UPDATE notebook SET parent_id = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, parent_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(936_818_071) { emit ->
      emit("notebook")
    }
  }

  /**
   * Like setParent, this bumps updated_at so the rename is picked up as a pending change.
   */
  public fun rename(
    name: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-508_124_877,
        """UPDATE notebook SET name = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, name)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-508_124_877) { emit ->
      emit("notebook")
    }
  }

  /**
   * Keeps the row but sets is_deleted to 1. The updated_at bump makes selectDirty report it while
   * selectAll and selectById stop returning it. deleted_at is nullable and bound as given.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(495_683_050,
        """UPDATE notebook SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(495_683_050) { emit ->
      emit("notebook")
    }
  }

  /**
   * Reverses softDelete by clearing both is_deleted and deleted_at, and bumps updated_at so the
   * restore counts as a change.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1_433_184_057,
        """UPDATE notebook SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1_433_184_057) { emit ->
      emit("notebook")
    }
  }

  /**
   * Removes the row outright, so unlike softDelete it can no longer appear in any query here,
   * including selectDirty.
   */
  public fun hardDelete(id: String) {
    driver.execute(315_620_843, """DELETE FROM notebook WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(315_620_843) { emit ->
      emit("notebook")
    }
  }

  /**
   * The updated_at argument is an upper bound, not a new value. If a sync read the row at
   * updated_at 150 but an edit has since set it to 170, the WHERE clause matches nothing and the
   * row stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(1_698_576_668,
        """UPDATE notebook SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the condition matched no row, because the affected row
    // count from execute is not checked.
    notifyQueries(1_698_576_668) { emit ->
      emit("notebook")
    }
  }

  /**
   * An inner class, so it uses the enclosing driver. It carries the id so that each execute binds
   * the current value.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the whole "notebook" table, so a write to any notebook row re-runs this query,
     * not only writes to this id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("notebook", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("notebook", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-565_211_549,
        """SELECT notebook.id, notebook.name, notebook.icon, notebook.color, notebook.parent_id, notebook.order_index, notebook.created_at, notebook.updated_at, notebook.is_deleted, notebook.deleted_at, notebook.synced_at FROM notebook WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      // Index 0 is the only placeholder in the SQL above, matching the parameter count of 1.
      bindString(0, id)
    }

    override fun toString(): String = "Notebook.sq:selectById"
  }

  /**
   * Differs from SelectByIdQuery only in its SQL, which leaves out the is_deleted filter.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("notebook", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("notebook", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_505_004_936,
        """SELECT notebook.id, notebook.name, notebook.icon, notebook.color, notebook.parent_id, notebook.order_index, notebook.created_at, notebook.updated_at, notebook.is_deleted, notebook.deleted_at, notebook.synced_at FROM notebook WHERE id = ?""",
        mapper, 1) {
      // Binds the single placeholder, the same way SelectByIdQuery does.
      bindString(0, id)
    }

    override fun toString(): String = "Notebook.sq:selectByIdAnyState"
  }
}
