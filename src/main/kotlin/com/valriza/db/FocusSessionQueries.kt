/*
 * Reads and writes rows of the focus_session table through a SQLDelight SqlDriver, with typed
 * result mapping and change notification. Every read is built from a shared fourteen-column
 * projection. Each read comes in two forms: a generic one that passes the columns to a caller's
 * lambda, and one that builds Focus_session from them. Every write runs one SQL statement and then
 * notifies listeners of focus_session, so any live Query built here is told to re-run. Deletion is
 * soft, through is_deleted, and sync state is tracked by comparing synced_at with updated_at, so
 * writers must move updated_at forward for a change to be picked up.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these writes
 * into one transaction. Keeps no state of its own beyond the driver.
 */
public class FocusSessionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, newest started_at first. The cursor lambda reads
   * columns by position, matching the SELECT list. The !! is applied to the nine non-null columns,
   * and id 0, task_id 6, note 7, skill_id 8, deleted_at 12 and synced_at 13 pass through as
   * nullable. Reordering either side breaks the mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    note: String?,
    skill_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_528_412_941, arrayOf("focus_session"), driver, "FocusSession.sq",
      "selectAll",
      "SELECT focus_session.id, focus_session.started_at, focus_session.ended_at, focus_session.focus_minutes, focus_session.break_minutes, focus_session.pomodoros, focus_session.task_id, focus_session.note, focus_session.skill_id, focus_session.created_at, focus_session.updated_at, focus_session.is_deleted, focus_session.deleted_at, focus_session.synced_at FROM focus_session WHERE is_deleted = 0 ORDER BY started_at DESC"
      , { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  })

  /**
   * Builds each row into Focus_session by handing the generic overload a lambda that forwards all
   * fourteen values in column order.
   */
  public fun selectAll(): Query<Focus_session> = selectAll { id, started_at, ended_at,
      focus_minutes, break_minutes, pomodoros, task_id, note, skill_id, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Focus_session(
      id,
      started_at,
      ended_at,
      focus_minutes,
      break_minutes,
      pomodoros,
      task_id,
      note,
      skill_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Takes a half-open range on started_at: the first bound is inclusive and the second exclusive.
   * With 1000 and 2000, a session starting at 1000 is returned, but one starting at 2000 is not.
   * If the bounds are swapped or equal, the result is empty. Soft-deleted rows are left out.
   */
  public fun <T : Any> selectBetween(
    started_at: Long,
    started_at_: Long,
    mapper: (
      id: String,
      started_at: Long,
      ended_at: Long,
      focus_minutes: Long,
      break_minutes: Long,
      pomodoros: Long,
      task_id: String?,
      note: String?,
      skill_id: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectBetweenQuery(started_at, started_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * The lambda's started_at shadows the range parameter. This is harmless, because the bounds have
   * already been passed to the generic overload before the lambda runs.
   */
  public fun selectBetween(started_at: Long, started_at_: Long): Query<Focus_session> =
      selectBetween(started_at, started_at_) { id, started_at, ended_at, focus_minutes,
      break_minutes, pomodoros, task_id, note, skill_id, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Focus_session(
      id,
      started_at,
      ended_at,
      focus_minutes,
      break_minutes,
      pomodoros,
      task_id,
      note,
      skill_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Passing null for task_id selects sessions with no task, and SelectByTaskQuery switches the SQL
   * to IS for that case. Results exclude soft-deleted rows and are ordered newest first.
   */
  public fun <T : Any> selectByTask(task_id: String?, mapper: (
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    note: String?,
    skill_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByTaskQuery(task_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * The row value is named task_id_ so that it does not clash with the task_id filter parameter.
   */
  public fun selectByTask(task_id: String?): Query<Focus_session> = selectByTask(task_id) { id,
      started_at, ended_at, focus_minutes, break_minutes, pomodoros, task_id_, note, skill_id,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Focus_session(
      id,
      started_at,
      ended_at,
      focus_minutes,
      break_minutes,
      pomodoros,
      task_id_,
      note,
      skill_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows that have never been synced, or that were changed after their last sync. With
   * synced_at 100 and updated_at 150, the row is returned. With synced_at 150 and updated_at 150,
   * it is not. There is no is_deleted filter, so soft-deleted rows also come back and their
   * deletion can be pushed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    note: String?,
    skill_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-71_288_258, arrayOf("focus_session"), driver, "FocusSession.sq",
      "selectDirty",
      "SELECT focus_session.id, focus_session.started_at, focus_session.ended_at, focus_session.focus_minutes, focus_session.break_minutes, focus_session.pomodoros, focus_session.task_id, focus_session.note, focus_session.skill_id, focus_session.created_at, focus_session.updated_at, focus_session.is_deleted, focus_session.deleted_at, focus_session.synced_at FROM focus_session WHERE synced_at IS NULL OR synced_at < updated_at"
      , { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  })

  /**
   * Maps each dirty row into Focus_session with the same positional forwarding used by the other
   * reads.
   */
  public fun selectDirty(): Query<Focus_session> = selectDirty { id, started_at, ended_at,
      focus_minutes, break_minutes, pomodoros, task_id, note, skill_id, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Focus_session(
      id,
      started_at,
      ended_at,
      focus_minutes,
      break_minutes,
      pomodoros,
      task_id,
      note,
      skill_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks a row up by id whatever its is_deleted value, unlike the other filtered reads. It is the
   * read that can see a soft-deleted session, for example before calling restore.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    note: String?,
    skill_id: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * The row's id is named id_ so that it does not shadow the lookup parameter.
   */
  public fun selectByIdAnyState(id: String): Query<Focus_session> = selectByIdAnyState(id) { id_,
      started_at, ended_at, focus_minutes, break_minutes, pomodoros, task_id, note, skill_id,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Focus_session(
      id_,
      started_at,
      ended_at,
      focus_minutes,
      break_minutes,
      pomodoros,
      task_id,
      note,
      skill_id,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Sets only nine columns. note, skill_id, is_deleted, deleted_at and synced_at are left to the
   * table's own column handling. Use insertWithNote to set note and skill_id at insert time.
   */
  public fun insert(
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The bind indexes are zero-based and follow the column list in the statement. The count of 9
    // must match the number of placeholders.
    driver.execute(-1_900_929_103,
        """
        |INSERT INTO focus_session(id, started_at, ended_at, focus_minutes, break_minutes, pomodoros, task_id, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindLong(1, started_at)
          bindLong(2, ended_at)
          bindLong(3, focus_minutes)
          bindLong(4, break_minutes)
          bindLong(5, pomodoros)
          bindString(6, task_id)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Emits the table name after the write, so every Query built here, which all listen on
    // focus_session, re-runs.
    notifyQueries(-1_900_929_103) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Marks the row deleted rather than removing it. It also sets updated_at, and once that value is
   * past synced_at, selectDirty picks the row up again so the deletion gets synced. synced_at is
   * not touched.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // The WHERE clause matches on id only, so an already-deleted row is simply overwritten with
    // the new deleted_at and updated_at.
    driver.execute(1_197_096_813,
        """UPDATE focus_session SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1_197_096_813) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Records a successful sync only if the row has not changed since the version that was sent. The
   * caller passes that version's updated_at. For example, if 150 was sent but a local edit has
   * since set updated_at to 200, no row matches and the session stays dirty. To clear it from
   * selectDirty, synced_at must be at least the row's updated_at.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The statement leaves updated_at alone, so marking a row synced does not itself make it dirty
    // again.
    driver.execute(-1_894_976_865,
        """UPDATE focus_session SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1_894_976_865) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Overwrites the timing and task fields, including created_at, for the given id. note, skill_id
   * and the delete state are left as they are. It also updates soft-deleted rows, because there is
   * no is_deleted filter.
   */
  public fun update(
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    created_at: Long,
    updated_at: Long,
    id: String,
  ) {
    // The id is bound last, at index 8, because it belongs to the WHERE clause after the eight SET
    // values.
    driver.execute(-1_555_982_911,
        """
        |UPDATE focus_session
        |SET started_at = ?, ended_at = ?, focus_minutes = ?, break_minutes = ?, pomodoros = ?, task_id = ?, created_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindLong(0, started_at)
          bindLong(1, ended_at)
          bindLong(2, focus_minutes)
          bindLong(3, break_minutes)
          bindLong(4, pomodoros)
          bindString(5, task_id)
          bindLong(6, created_at)
          bindLong(7, updated_at)
          bindString(8, id)
        }
    notifyQueries(-1_555_982_911) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Undoes softDelete by clearing is_deleted and deleted_at. Bumping updated_at lets selectDirty
   * report the row so the restore is synced too.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(341_120_150,
        "UPDATE focus_session SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(341_120_150) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Same as insert, but also writes note and skill_id. The 11 passed to the driver matches the
   * eleven placeholders.
   */
  public fun insertWithNote(
    id: String,
    started_at: Long,
    ended_at: Long,
    focus_minutes: Long,
    break_minutes: Long,
    pomodoros: Long,
    task_id: String?,
    note: String?,
    skill_id: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // bindString accepts null for the nullable task_id, note and skill_id, which stores SQL NULL.
    driver.execute(1_429_816_489,
        """
        |INSERT INTO focus_session(id, started_at, ended_at, focus_minutes, break_minutes, pomodoros, task_id, note, skill_id, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindLong(1, started_at)
          bindLong(2, ended_at)
          bindLong(3, focus_minutes)
          bindLong(4, break_minutes)
          bindLong(5, pomodoros)
          bindString(6, task_id)
          bindString(7, note)
          bindString(8, skill_id)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    notifyQueries(1_429_816_489) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Changes only skill_id and updated_at. Because updated_at is bumped, the row becomes dirty for
   * sync.
   */
  public fun updateSkill(
    skill_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-846_285_552,
        """UPDATE focus_session SET skill_id = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, skill_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-846_285_552) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Changes only note and updated_at, with the same effect on sync state as updateSkill.
   */
  public fun updateNote(
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_496_576_339,
        """UPDATE focus_session SET note = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, note)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1_496_576_339) { emit ->
      emit("focus_session")
    }
  }

  /**
   * Keeps the two range bounds as fields, so every re-execution triggered by a notification binds
   * the same values again.
   */
  private inner class SelectBetweenQuery<out T : Any>(
    public val started_at: Long,
    public val started_at_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the focus_session table, the same name every write here passes to emit, so
     * listeners of this query hear about all of those writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("focus_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("focus_session", listener = listener)
    }

    /**
     * The same projection and column order as selectAll, so the shared cursor lambda reads the
     * right positions. It adds the range filter and the newest-first ordering.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_676_142_732,
        """
        |SELECT focus_session.id, focus_session.started_at, focus_session.ended_at, focus_session.focus_minutes, focus_session.break_minutes, focus_session.pomodoros, focus_session.task_id, focus_session.note, focus_session.skill_id, focus_session.created_at, focus_session.updated_at, focus_session.is_deleted, focus_session.deleted_at, focus_session.synced_at FROM focus_session
        |WHERE is_deleted = 0 AND started_at >= ? AND started_at < ?
        |ORDER BY started_at DESC
        """.trimMargin(), mapper, 2) {
      // Index 0 is the inclusive lower bound and index 1 the exclusive upper bound, matching the
      // order of the two placeholders.
      bindLong(0, started_at)
      bindLong(1, started_at_)
    }

    override fun toString(): String = "FocusSession.sq:selectBetween"
  }

  /**
   * Holds a nullable task_id, whose null case changes the SQL text itself.
   */
  private inner class SelectByTaskQuery<out T : Any>(
    public val task_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("focus_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("focus_session", listener = listener)
    }

    /**
     * In SQL, task_id = NULL is never true, so a null filter uses IS instead, which matches rows
     * whose task_id is NULL. The statement text therefore depends on the argument, and null is
     * passed in place of a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT focus_session.id, focus_session.started_at, focus_session.ended_at, focus_session.focus_minutes, focus_session.break_minutes, focus_session.pomodoros, focus_session.task_id, focus_session.note, focus_session.skill_id, focus_session.created_at, focus_session.updated_at, focus_session.is_deleted, focus_session.deleted_at, focus_session.synced_at FROM focus_session
        |WHERE task_id ${ if (task_id == null) "IS" else "=" } ? AND is_deleted = 0
        |ORDER BY started_at DESC
        """.trimMargin(), mapper, 1) {
      // The same bind works for both forms. With IS, binding null compares against NULL.
      bindString(0, task_id)
    }

    override fun toString(): String = "FocusSession.sq:selectByTask"
  }

  /**
   * Keeps the looked-up id as a field, so notifications re-run the query against the same row.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("focus_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("focus_session", listener = listener)
    }

    /**
     * Leaves out both the is_deleted filter and any ordering, so the query returns whatever rows
     * match the id whatever their delete state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(683_611_147,
        """SELECT focus_session.id, focus_session.started_at, focus_session.ended_at, focus_session.focus_minutes, focus_session.break_minutes, focus_session.pomodoros, focus_session.task_id, focus_session.note, focus_session.skill_id, focus_session.created_at, focus_session.updated_at, focus_session.is_deleted, focus_session.deleted_at, focus_session.synced_at FROM focus_session WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "FocusSession.sq:selectByIdAnyState"
  }
}
