/*
 * Reads and writes rows of the milestone table through a SqlDriver, keeping a soft-delete flag and
 * a sync marker on each row. Each read comes in two forms: a generic one that passes the twelve
 * columns, in a fixed order, to a caller's mapper, and an overload that builds a Milestone from
 * them. Reads return Query objects that run only when executed and that listen on the "milestone"
 * table. Every write runs its statement and then calls notifyQueries with "milestone", so
 * listening queries learn the data changed. Every write except hardDelete and markSynced sets
 * updated_at, and selectDirty and markSynced compare it against synced_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver field used below and notifyQueries, which wakes listeners
 * registered on a table name.
 */
class MilestoneQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, ordered by deadline. Because deadline is read as a
   * String, rows are ordered by comparing text.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(481005651, arrayOf("milestone"), driver, "Milestone.sq", "selectAll",
      "SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE is_deleted = 0 ORDER BY deadline") {
      // Columns are read by position 0 to 11 in the order of the SELECT list, so the indices must
      // change together with that list. The !! on the non-nullable columns throws a
      // NullPointerException if such a column comes back null.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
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
   * Passes the twelve values to Milestone by position, so this argument order must match
   * Milestone's constructor.
   */
  public fun selectAll(): Query<Milestone> = selectAll { id, objective_id, title, description,
      deadline, progress, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id,
      objective_id,
      title,
      description,
      deadline,
      progress,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * The returned query keeps objective_id and binds it again each time it runs. Rows come sorted
   * by order_index first, with deadline breaking ties, and soft-deleted rows are left out.
   */
  public fun <T : Any> selectByObjective(objective_id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByObjectiveQuery(objective_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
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
   * The lambda names its second value objective_id_ so that it does not shadow this function's
   * objective_id parameter. The same pattern gives id_ in the id lookups below.
   */
  public fun selectByObjective(objective_id: String): Query<Milestone> = selectByObjective(objective_id) { id, objective_id_, title, description, deadline, progress, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id,
      objective_id_,
      title,
      description,
      deadline,
      progress,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Leaves out soft-deleted rows, so a deleted id gives an empty result. selectByIdAnyState reads
   * such a row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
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
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectById(id: String): Query<Milestone> = selectById(id) { id_, objective_id, title, description, deadline, progress, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id_,
      objective_id,
      title,
      description,
      deadline,
      progress,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when it was never synced (synced_at is null) or was edited after its last sync.
   * For example, updated_at 200 with synced_at 150 is returned, but synced_at 200 is not. There is
   * no is_deleted filter, so soft-deleted rows are returned too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1607346684, arrayOf("milestone"), driver, "Milestone.sq",
      "selectDirty",
      "SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE synced_at IS NULL OR synced_at < updated_at") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectDirty(): Query<Milestone> = selectDirty { id, objective_id, title, description,
      deadline, progress, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id,
      objective_id,
      title,
      description,
      deadline,
      progress,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same as selectById but without the is_deleted filter, so it returns a row whether or not it is
   * soft-deleted.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Milestone> = selectByIdAnyState(id) { id_,
      objective_id, title, description, deadline, progress, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Milestone(
      id_,
      objective_id,
      title,
      description,
      deadline,
      progress,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are left out of the column list, so a new row takes
   * whatever defaults the table declares for them.
   */
  public fun insert(
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indices start at 0 and follow the placeholder order. The final 9 is the parameter count
    // and must equal the number of placeholders.
    driver.execute(-227295189,
        """
        |INSERT INTO milestone(id, objective_id, title, description, deadline, progress, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, objective_id)
          bindString(2, title)
          bindString(3, description)
          bindString(4, deadline)
          bindLong(5, progress)
          bindLong(6, order_index)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Runs after the statement, so listeners that re-query see the inserted row.
    notifyQueries(-227295189) { emit ->
      emit("milestone")
    }
  }

  /**
   * id comes last because the WHERE placeholder is the last one bound. is_deleted is not touched,
   * so editing a soft-deleted row leaves it hidden from the filtered reads.
   */
  public fun update(
    title: String,
    description: String?,
    deadline: String?,
    progress: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(117651003,
        """
        |UPDATE milestone
        |SET title = ?, description = ?, deadline = ?, progress = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, title)
          bindString(1, description)
          bindString(2, deadline)
          bindLong(3, progress)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(117651003) { emit ->
      emit("milestone")
    }
  }

  /**
   * Also raises updated_at, which makes the row dirty again once updated_at passes synced_at.
   */
  public fun updateProgress(
    progress: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1218317944,
        """UPDATE milestone SET progress = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, progress)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1218317944) { emit ->
      emit("milestone")
    }
  }

  /**
   * Changes only one row's order_index. Keeping the indices of sibling milestones consistent is
   * left to the caller.
   */
  public fun updateOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1909132755,
        """UPDATE milestone SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1909132755) { emit ->
      emit("milestone")
    }
  }

  /**
   * Keeps the row but sets is_deleted = 1, which hides it from selectAll, selectByObjective and
   * selectById. deleted_at is nullable and may be bound as null. The new updated_at lets
   * selectDirty report the deletion.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1207758105,
        """UPDATE milestone SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1207758105) { emit ->
      emit("milestone")
    }
  }

  /**
   * Undoes softDelete by clearing both the flag and deleted_at, and bumps updated_at so the
   * restore also counts as unsynced.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(684163932,
        """UPDATE milestone SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2)
        {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(684163932) { emit ->
      emit("milestone")
    }
  }

  /**
   * Removes the row outright. Since selectDirty reads only existing rows, a row removed this way
   * never shows up as dirty.
   */
  public fun hardDelete(id: String) {
    driver.execute(-1387820312, """DELETE FROM milestone WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1387820312) { emit ->
      emit("milestone")
    }
  }

  /**
   * The caller passes the updated_at of the version it synced. If the row was edited meanwhile, it
   * does not match and stays dirty. For example, syncing a version with updated_at 100 after an
   * edit set it to 120 gives 120 <= 100, which is false, so synced_at is left as it was.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-4864487,
        """UPDATE milestone SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row.
    notifyQueries(-4864487) { emit ->
      emit("milestone")
    }
  }

  /**
   * Registers listeners under the "milestone" name, the same name every write method emits, so any
   * write to the table marks this query stale.
   */
  private inner class SelectByObjectiveQuery<out T : Any>(
    public val objective_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("milestone", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("milestone", listener = listener)
    }

    /**
     * Binds objective_id on every run, so a re-execution after a notification reads current rows
     * with the same filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1622475604,
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE objective_id = ? AND is_deleted = 0 ORDER BY order_index, deadline""",
        mapper, 1) {
      bindString(0, objective_id)
    }

    override fun toString(): String = "Milestone.sq:selectByObjective"
  }

  /**
   * Its listeners and binding follow SelectByObjectiveQuery, but it filters on id and excludes
   * soft-deleted rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("milestone", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("milestone", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2026314592,
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Milestone.sq:selectById"
  }

  /**
   * Matches SelectByIdQuery except that the SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("milestone", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("milestone", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2122199675,
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Milestone.sq:selectByIdAnyState"
  }
}
