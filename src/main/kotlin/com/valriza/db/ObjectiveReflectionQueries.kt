/*
 * Reads and writes rows of the objective_reflection table through a SqlDriver, handing each row's
 * ten columns to a caller's mapper or building an Objective_reflection from them. Reads return
 * live Query objects that listen on the "objective_reflection" table key. Every write runs one
 * statement and then calls notifyQueries with that same key, so any listening query re-runs.
 * Deletion is soft: softDelete flags a row and restore clears the flag, and selectByObjective and
 * selectAll hide flagged rows. Sync state compares synced_at with updated_at: selectDirty finds
 * rows changed since their last sync, and markSynced stamps a row only if it has not been edited
 * past the given updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl so callers can group these writes in one transaction; member functions
 * use the driver property it inherits.
 */
class ObjectiveReflectionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns one objective's rows that are not soft-deleted, ordered by attempt, each passed
   * through mapper. Cursor indexes 0 to 9 follow the SELECT column order. The !! columns throw if
   * the database holds NULL there, while missed_deadline, deleted_at and synced_at pass through as
   * nullable. Nothing runs until the Query is executed.
   */
  public fun <T : Any> selectByObjective(objective_id: String, mapper: (
    id: String,
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByObjectiveQuery(objective_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * The lambda parameter is named objective_id_ so it does not shadow this function's objective_id
   * argument.
   */
  public fun selectByObjective(objective_id: String): Query<Objective_reflection> =
      selectByObjective(objective_id) { id, objective_id_, attempt, text, missed_deadline,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Objective_reflection(
      id,
      objective_id_,
      attempt,
      text,
      missed_deadline,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Spans every objective and orders only by attempt, so rows from different objectives with the
   * same attempt come back in no fixed order.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_166_044_415, arrayOf("objective_reflection"), driver,
      "ObjectiveReflection.sq", "selectAll",
      """SELECT objective_reflection.id, objective_reflection.objective_id, objective_reflection.attempt, objective_reflection.text, objective_reflection.missed_deadline, objective_reflection.created_at, objective_reflection.updated_at, objective_reflection.is_deleted, objective_reflection.deleted_at, objective_reflection.synced_at FROM objective_reflection WHERE is_deleted = 0 ORDER BY attempt""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectAll(): Query<Objective_reflection> = selectAll { id, objective_id, attempt, text,
      missed_deadline, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Objective_reflection(
      id,
      objective_id,
      attempt,
      text,
      missed_deadline,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when it has never been synced or was edited after its last sync. For example,
   * updated_at 200 with synced_at 150 is returned, and synced_at 200 is not. Soft-deleted rows are
   * not filtered out, so deletions also count as changes.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-415_090_768, arrayOf("objective_reflection"), driver,
      "ObjectiveReflection.sq", "selectDirty",
      """SELECT objective_reflection.id, objective_reflection.objective_id, objective_reflection.attempt, objective_reflection.text, objective_reflection.missed_deadline, objective_reflection.created_at, objective_reflection.updated_at, objective_reflection.is_deleted, objective_reflection.deleted_at, objective_reflection.synced_at FROM objective_reflection WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectDirty(): Query<Objective_reflection> = selectDirty { id, objective_id, attempt,
      text, missed_deadline, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Objective_reflection(
      id,
      objective_id,
      attempt,
      text,
      missed_deadline,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches on id alone with no is_deleted filter, so a soft-deleted row is returned too.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Objective_reflection> =
      selectByIdAnyState(id) { id_, objective_id, attempt, text, missed_deadline, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Objective_reflection(
      id_,
      objective_id,
      attempt,
      text,
      missed_deadline,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not written, so a new row takes the table's defaults
   * for them.
   */
  public fun insert(
    id: String,
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The count 7 and the zero-based bind indexes must match the ? placeholders in order.
    driver.execute(478_151_423,
        """
        |INSERT INTO objective_reflection(id, objective_id, attempt, text, missed_deadline, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, objective_id)
          bindLong(2, attempt)
          bindString(3, text)
          // A null missed_deadline binds SQL NULL.
          bindString(4, missed_deadline)
          bindLong(5, created_at)
          bindLong(6, updated_at)
        }
    // Runs after the statement so that listening reads such as selectByObjective re-query and see
    // the new row.
    notifyQueries(478_151_423) { emit ->
      emit("objective_reflection")
    }
  }

  /**
   * Keeps the row and only flags it. It also moves updated_at, so once updated_at passes
   * synced_at, selectDirty reports the deletion.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // If no row has this id, nothing changes, but the table listeners below are still notified.
    driver.execute(-1_446_392_901,
        """UPDATE objective_reflection SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1_446_392_901) { emit ->
      emit("objective_reflection")
    }
  }

  /**
   * Leaves is_deleted and synced_at alone, so an edited soft-deleted row stays hidden from
   * selectAll and selectByObjective.
   */
  public fun update(
    objective_id: String,
    attempt: Long,
    text: String,
    missed_deadline: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(823_097_615,
        """UPDATE objective_reflection SET objective_id = ?, attempt = ?, text = ?, missed_deadline = ?, updated_at = ? WHERE id = ?""",
        6) {
          bindString(0, objective_id)
          bindLong(1, attempt)
          bindString(2, text)
          bindString(3, missed_deadline)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(823_097_615) { emit ->
      emit("objective_reflection")
    }
  }

  /**
   * Reverses softDelete and moves updated_at, so the restore is also reported by selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1_078_172_424,
        """UPDATE objective_reflection SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1_078_172_424) { emit ->
      emit("objective_reflection")
    }
  }

  /**
   * The updated_at argument is the value the caller synced. If the row was edited since then,
   * nothing is written. Example: a snapshot with updated_at 100 is uploaded, then a local edit
   * sets 120. markSynced(130, id, 100) matches nothing because 120 <= 100 is false. Stamping 130
   * would have hidden the unsent edit from selectDirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-243_499_283,
        """UPDATE objective_reflection SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          // Binding a null synced_at clears the stamp, which makes the row dirty again.
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-243_499_283) { emit ->
      emit("objective_reflection")
    }
  }

  /**
   * Holds objective_id for every execution. Listeners attach to the whole table key, so a write to
   * any objective's reflection re-runs this query.
   */
  private inner class SelectByObjectiveQuery<out T : Any>(
    public val objective_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective_reflection", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective_reflection", listener = listener)
    }

    /**
     * Binds objective_id on each call, so a re-run after a notification reads the current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-488_082_432,
        """SELECT objective_reflection.id, objective_reflection.objective_id, objective_reflection.attempt, objective_reflection.text, objective_reflection.missed_deadline, objective_reflection.created_at, objective_reflection.updated_at, objective_reflection.is_deleted, objective_reflection.deleted_at, objective_reflection.synced_at FROM objective_reflection WHERE objective_id = ? AND is_deleted = 0 ORDER BY attempt""",
        mapper, 1) {
          bindString(0, objective_id)
        }

    /**
     * Names the source file and query for logging and debugging.
     */
    override fun toString(): String = "ObjectiveReflection.sq:selectByObjective"
  }

  /**
   * Same listener setup as SelectByObjectiveQuery, keyed by a single id instead of an objective.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective_reflection", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective_reflection", listener = listener)
    }

    /**
     * Has no is_deleted condition, which is how selectByIdAnyState returns flagged rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_169_977_945,
        """SELECT objective_reflection.id, objective_reflection.objective_id, objective_reflection.attempt, objective_reflection.text, objective_reflection.missed_deadline, objective_reflection.created_at, objective_reflection.updated_at, objective_reflection.is_deleted, objective_reflection.deleted_at, objective_reflection.synced_at FROM objective_reflection WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ObjectiveReflection.sq:selectByIdAnyState"
  }
}
