/*
 * Reads and writes rows of the milestone table through a SqlDriver. Each read returns a Query that
 * maps cursor columns by position into a caller-supplied mapper or into Milestone, and re-runs for
 * listeners registered on the "milestone" table. Each write runs one SQL statement and then
 * notifies "milestone" listeners so live queries refresh. Deletion is normally a soft flag
 * (is_deleted), so most reads filter it out. Sync state is tracked by comparing synced_at with
 * updated_at: writes that bump updated_at make a row dirty, and markSynced clears it only if no
 * newer edit arrived.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers group several of these writes in one transaction, and
 * notifyQueries goes through the library's transaction-aware notification path.
 */
public class MilestoneQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by index in SELECT order, so the mapper's parameter order must match
   * the column list. The !! reads throw if a NOT-NULL-typed column comes back NULL. Only rows with
   * is_deleted = 0 are returned, ordered by deadline compared as text; SQLite sorts NULL deadlines
   * before any value in this ascending order.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    start_date: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(481005651, arrayOf("milestone"), driver, "Milestone.sq", "selectAll",
      """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.start_date, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE is_deleted = 0 ORDER BY deadline""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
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
   * Convenience form that builds a Milestone from the thirteen columns in the same order.
   */
  public fun selectAll(): Query<Milestone> = selectAll { id, objective_id, title, description,
      deadline, start_date, progress, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Milestone(
      id,
      objective_id,
      title,
      description,
      deadline,
      start_date,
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
   * Because this query takes a parameter, it is backed by SelectByObjectiveQuery, which binds
   * objective_id on every execution.
   */
  public fun <T : Any> selectByObjective(objective_id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    start_date: String?,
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
   * The lambda parameter is named objective_id_ so it does not shadow the function argument of the
   * same name.
   */
  public fun selectByObjective(objective_id: String): Query<Milestone> =
      selectByObjective(objective_id) { id, objective_id_, title, description, deadline, start_date,
      progress, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id,
      objective_id_,
      title,
      description,
      deadline,
      start_date,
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
   * Soft-deleted rows are excluded, so a milestone that still exists with is_deleted = 1 yields no
   * result here; selectByIdAnyState returns it regardless.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    start_date: String?,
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

  public fun selectById(id: String): Query<Milestone> = selectById(id) { id_, objective_id, title,
      description, deadline, start_date, progress, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Milestone(
      id_,
      objective_id,
      title,
      description,
      deadline,
      start_date,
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
   * A row is dirty when it was never synced or was changed after its last sync. For example,
   * synced_at = 100 and updated_at = 150 is returned, while synced_at = 200 and updated_at = 150
   * is not. There is no is_deleted filter, so soft-deleted rows are still reported and their
   * deletion can be pushed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    start_date: String?,
    progress: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1607346684, arrayOf("milestone"), driver, "Milestone.sq",
      "selectDirty",
      """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.start_date, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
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

  public fun selectDirty(): Query<Milestone> = selectDirty { id, objective_id, title, description,
      deadline, start_date, progress, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Milestone(
      id,
      objective_id,
      title,
      description,
      deadline,
      start_date,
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
   * No is_deleted condition, so this finds soft-deleted rows too, such as a row about to be
   * restored or synced after deletion.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    objective_id: String,
    title: String,
    description: String?,
    deadline: String?,
    start_date: String?,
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

  public fun selectByIdAnyState(id: String): Query<Milestone> = selectByIdAnyState(id) { id_,
      objective_id, title, description, deadline, start_date, progress, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Milestone(
      id_,
      objective_id,
      title,
      description,
      deadline,
      start_date,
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
   * start_date, is_deleted, deleted_at and synced_at are not in the column list, so a new row
   * takes the table defaults for them; start_date can be set afterwards with updateDates or
   * setStartDate.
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
    // The numeric identifier keys this statement for the driver and is reused in notifyQueries
    // below; the final 9 is the placeholder count and must match the bind calls.
    driver.execute(-227295189, """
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
    // Notifying after the execute ensures listening queries re-run against the inserted row.
    notifyQueries(-227295189) { emit ->
      emit("milestone")
    }
  }

  /**
   * start_date is left untouched here; only updateDates or setStartDate change it. Parameters bind
   * in SET order with id last.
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
    // Setting updated_at makes the row dirty for selectDirty whenever the new value exceeds
    // synced_at.
    driver.execute(117651003, """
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
   * Bumps updated_at along with progress, so a progress change alone is enough to queue the row
   * for sync.
   */
  public fun updateProgress(
    progress: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1218317944, """UPDATE milestone SET progress = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, progress)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1218317944) { emit ->
      emit("milestone")
    }
  }

  /**
   * Changes only this row's order_index; other milestones under the same objective keep their
   * values, so callers reordering a list must update each affected row.
   */
  public fun updateOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1909132755, """UPDATE milestone SET order_index = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1909132755) { emit ->
      emit("milestone")
    }
  }

  /**
   * The row stays in the table with is_deleted = 1, which hides it from selectAll,
   * selectByObjective and selectById but keeps it in selectDirty. deleted_at may be null, in which
   * case bindLong binds SQL NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1207758105, """
        |UPDATE milestone SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1207758105) { emit ->
      emit("milestone")
    }
  }

  /**
   * Reverses softDelete by clearing both the flag and deleted_at, and bumps updated_at so the
   * restore is itself treated as an unsynced change.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(684163932, """
        |UPDATE milestone SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(684163932) { emit ->
      emit("milestone")
    }
  }

  /**
   * Removes the row outright, so it will no longer appear in selectDirty or selectByIdAnyState.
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
   * The updated_at argument is the version the caller synced. The row is marked only if it has not
   * changed since. For example, if a push read updated_at = 150 and an edit then set it to 170,
   * the WHERE clause matches nothing, synced_at stays unchanged, and the row remains dirty.
   * updated_at itself is not modified.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-4864487, """UPDATE milestone SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-4864487) { emit ->
      emit("milestone")
    }
  }

  /**
   * Writes both dates together; passing null for either clears that column. updated_at is bumped,
   * so the row becomes dirty.
   */
  public fun updateDates(
    start_date: String?,
    deadline: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1898482954, """UPDATE milestone SET start_date = ?, deadline = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, start_date)
          bindString(1, deadline)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1898482954) { emit ->
      emit("milestone")
    }
  }

  /**
   * Unlike updateDates, this does not touch updated_at. A start date set here alone does not make
   * the row appear in selectDirty.
   */
  public fun setStartDate(start_date: String?, id: String) {
    driver.execute(-479790880, """UPDATE milestone SET start_date = ? WHERE id = ?""", 2) {
          bindString(0, start_date)
          bindString(1, id)
        }
    notifyQueries(-479790880) { emit ->
      emit("milestone")
    }
  }

  /**
   * Listeners attach to the whole "milestone" table, so any write in this class triggers a re-run,
   * not only writes to the matching objective.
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
     * Rows sort by order_index first; deadline only breaks ties between equal order_index values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1622475604,
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.start_date, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE objective_id = ? AND is_deleted = 0 ORDER BY order_index, deadline""",
        mapper, 1) {
      bindString(0, objective_id)
    }

    /**
     * Used as a readable label when the query is logged or inspected.
     */
    override fun toString(): String = "Milestone.sq:selectByObjective"
  }

  /**
   * Same table-wide listener registration as SelectByObjectiveQuery, with the id bound at
   * execution time.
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
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.start_date, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Milestone.sq:selectById"
  }

  /**
   * Identical to SelectByIdQuery except that the SQL has no is_deleted condition.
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
        """SELECT milestone.id, milestone.objective_id, milestone.title, milestone.description, milestone.deadline, milestone.start_date, milestone.progress, milestone.order_index, milestone.created_at, milestone.updated_at, milestone.is_deleted, milestone.deleted_at, milestone.synced_at FROM milestone WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Milestone.sq:selectByIdAnyState"
  }
}
