/*
 * Reads and writes rows of the pomodoro_session table through a SqlDriver, and tells listening
 * queries after each write. Every read comes in two forms: a generic one that hands the twelve
 * columns, in SELECT order, to a caller's mapper, and a plain one that passes a mapper building a
 * Pomodoro_session. Reads return Query objects that run their SQL when executed and subscribe to
 * table changes through addListener. Every write runs one statement and then calls notifyQueries
 * for pomodoro_session. Rows are soft-deleted, and comparing synced_at with updated_at decides
 * which rows still count as dirty.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which supplies the driver and notifyQueries used below. Every write sets
 * updated_at from its argument, so passing a value above the row's synced_at makes the row dirty
 * again for selectDirty.
 */
public class PomodoroSessionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns live rows only (is_deleted = 0), newest date_start first. date_start is TEXT, so the
   * ordering is by string comparison. The cursor indexes 0 to 11 must stay in step with the column
   * list in the SQL. A NULL in any column read with `!!` throws a NullPointerException while
   * mapping. Only date_end, ended_at, deleted_at and synced_at may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-698708746, arrayOf("pomodoro_session"), driver, "PomodoroSession.sq",
      "selectAll", """
  |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session WHERE is_deleted = 0 ORDER BY date_start DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Uses the mapper above, so it shares its filter and ordering. Every argument is passed to
   * Pomodoro_session in the same order it was read from the cursor.
   */
  public fun selectAll(): Query<Pomodoro_session> = selectAll { id, date_start, date_end, status,
      timer_minutes, started_at, ended_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_session(
      id,
      date_start,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Delegates to SelectByIdQuery, which binds id at execute time and hides soft-deleted rows. An
   * id that is missing or soft-deleted yields no row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda's first parameter is named id_ because the method's own parameter is already called
   * id. Either name would pass the same value to Pomodoro_session here.
   */
  public fun selectById(id: String): Query<Pomodoro_session> = selectById(id) { id_, date_start,
      date_end, status, timer_minutes, started_at, ended_at, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Pomodoro_session(
      id_,
      date_start,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks for a live session whose stored range encloses the given one: its date_start is not
   * after the given start and its date_end is not before the given end. If several match, the one
   * with the latest date_start wins. Comparisons are on TEXT.
   */
  public fun <T : Any> selectExtendedCovering(
    date_start: String,
    date_end: String?,
    mapper: (
      id: String,
      date_start: String,
      date_end: String?,
      status: String,
      timer_minutes: Long,
      started_at: Long,
      ended_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectExtendedCoveringQuery(date_start, date_end) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Parameters are renamed date_start_ and date_end_ inside the lambda so they do not shadow the
   * method's arguments. The values come from the cursor, not from the arguments.
   */
  public fun selectExtendedCovering(date_start: String, date_end: String?): Query<Pomodoro_session>
      = selectExtendedCovering(date_start, date_end) { id, date_start_, date_end_, status,
      timer_minutes, started_at, ended_at, created_at, updated_at, is_deleted, deleted_at, synced_at
      ->
    Pomodoro_session(
      id,
      date_start_,
      date_end_,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Exact TEXT match on date_start among live rows, capped at one row. Without ORDER BY, SQL does
   * not say which row comes back when more than one matches.
   */
  public fun <T : Any> selectByDate(date_start: String, mapper: (
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByDateQuery(date_start) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Maps through the generic selectByDate. At most one Pomodoro_session results because of LIMIT
   * 1.
   */
  public fun selectByDate(date_start: String): Query<Pomodoro_session> = selectByDate(date_start) {
      id, date_start_, date_end, status, timer_minutes, started_at, ended_at, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Pomodoro_session(
      id,
      date_start_,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns live sessions that start strictly before date_start and are referenced by at least one
   * live pomodoro_item row, newest first. value is bound as the LIMIT. For example, value = 3
   * gives at most the three latest qualifying sessions.
   */
  public fun <T : Any> selectHistory(
    date_start: String,
    value: Long,
    mapper: (
      id: String,
      date_start: String,
      date_end: String?,
      status: String,
      timer_minutes: Long,
      started_at: Long,
      ended_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectHistoryQuery(date_start, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The parameter is named value_ here but passed straight through as the LIMIT argument of the
   * generic selectHistory.
   */
  public fun selectHistory(date_start: String, value_: Long): Query<Pomodoro_session> =
      selectHistory(date_start, value_) { id, date_start_, date_end, status, timer_minutes, started_at,
      ended_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_session(
      id,
      date_start_,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Dirty = rows never synced (`synced_at IS NULL`) or edited since their
   * last sync (`synced_at < updated_at`). Returns deleted and live rows alike.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1441516057, arrayOf("pomodoro_session"), driver, "PomodoroSession.sq",
      "selectDirty", """
  |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session WHERE synced_at IS NULL OR synced_at < updated_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Rows come back in whatever order the database returns them, because the SQL has no ORDER BY.
   */
  public fun selectDirty(): Query<Pomodoro_session> = selectDirty { id, date_start, date_end, status,
      timer_minutes, started_at, ended_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_session(
      id,
      date_start,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Lookup by id that also returns soft-deleted rows, unlike `selectById`,
   * which filters `is_deleted = 0`.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Behaves the same as selectById apart from the missing is_deleted filter. A soft-deleted row is
   * still returned, with is_deleted and deleted_at as stored.
   */
  public fun selectByIdAnyState(id: String): Query<Pomodoro_session> = selectByIdAnyState(id) { id_,
      date_start, date_end, status, timer_minutes, started_at, ended_at, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Pomodoro_session(
      id_,
      date_start,
      date_end,
      status,
      timer_minutes,
      started_at,
      ended_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Creates a row from nine values. is_deleted, deleted_at and synced_at are not in the column
   * list, so they take whatever the table defines for them.
   */
  public fun insert(
    id: String,
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The trailing 9 is the parameter count and must match the number of `?` markers and bind
    // calls below.
    driver.execute(-1451770264, """
        |INSERT INTO pomodoro_session(
        |    id, date_start, date_end, status, timer_minutes, started_at, ended_at, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indexes are zero-based and follow the column order in the INSERT list.
          bindString(0, id)
          bindString(1, date_start)
          bindString(2, date_end)
          bindString(3, status)
          bindLong(4, timer_minutes)
          bindLong(5, started_at)
          bindLong(6, ended_at)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Runs after the statement so that listeners re-query data that already contains the new row.
    notifyQueries(-1451770264) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Also sets updated_at. A row last synced at 50 that is updated with updated_at 80 satisfies
   * `synced_at < updated_at` and reappears in selectDirty.
   */
  public fun updateStatus(
    status: String,
    ended_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Matches on id only, with no is_deleted check, so a soft-deleted row is changed too.
    driver.execute(15644298, """
        |UPDATE pomodoro_session SET status = ?, ended_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, status)
          bindLong(1, ended_at)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(15644298) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Changes only timer_minutes and updated_at, leaving status and the timestamps untouched.
   */
  public fun updateTimerMinutes(
    timer_minutes: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1436056178, """UPDATE pomodoro_session SET timer_minutes = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, timer_minutes)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1436056178) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * date_end may be null. A NULL date_end makes `date_end >= ?` in selectExtendedCovering not
   * true, so that row can no longer be found by that query.
   */
  public fun updateDateEnd(
    date_end: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-469580107, """UPDATE pomodoro_session SET date_end = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, date_end)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-469580107) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Keeps the row and sets is_deleted = 1, which hides it from every read that filters `is_deleted
   * = 0`. Because updated_at is raised, selectDirty still returns the row, since that query has no
   * is_deleted filter.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // The literal 1 is written into the SQL. Only deleted_at and updated_at are bound.
    driver.execute(875801252, """
        |UPDATE pomodoro_session SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(875801252) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Sets synced_at only if the row's updated_at has not moved past the given
   * value; a row edited after that stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Example: a row with updated_at = 100 is read for syncing, then edited to updated_at = 120.
    // markSynced(130, id, 100) finds `120 <= 100` false and changes nothing, so the edit stays
    // dirty. A call with updated_at = 120 would set synced_at to 130.
    driver.execute(2078694870, """
        |UPDATE pomodoro_session SET synced_at = ? WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are told even when the WHERE clause matched no row.
    notifyQueries(2078694870) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Overwrites every data column except id, is_deleted, deleted_at and synced_at. A soft-deleted
   * row stays deleted after this call.
   */
  public fun update(
    date_start: String,
    date_end: String?,
    status: String,
    timer_minutes: Long,
    started_at: Long,
    ended_at: Long?,
    created_at: Long,
    updated_at: Long,
    id: String,
  ) {
    // The bind order differs from insert: id is bound last, as the ninth parameter, for the WHERE
    // clause.
    driver.execute(-1106824072, """
        |UPDATE pomodoro_session
        |SET date_start = ?, date_end = ?, status = ?, timer_minutes = ?, started_at = ?, ended_at = ?, created_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, date_start)
          bindString(1, date_end)
          bindString(2, status)
          bindLong(3, timer_minutes)
          bindLong(4, started_at)
          bindLong(5, ended_at)
          bindLong(6, created_at)
          bindLong(7, updated_at)
          bindString(8, id)
        }
    notifyQueries(-1106824072) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Undoes softDelete by clearing is_deleted and deleted_at. The new updated_at makes the row
   * dirty again if it is past synced_at.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1380142271, """UPDATE pomodoro_session SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1380142271) { emit ->
      emit("pomodoro_session")
    }
  }

  /**
   * Inner class so it can reach the outer driver. It keeps id and binds it each time execute runs,
   * so re-running after a notification uses the same argument.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes only to pomodoro_session, the table this query reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_session", listener = listener)
    }

    /**
     * The trailing 1 is the parameter count for the single `?`.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-185093347, """
    |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PomodoroSession.sq:selectById"
  }

  /**
   * Holds both range bounds and binds them in the order the `?` markers appear: date_start to the
   * `<=` test, date_end to the `>=` test.
   */
  private inner class SelectExtendedCoveringQuery<out T : Any>(
    public val date_start: String,
    public val date_end: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1195648017, """
    |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session
    |WHERE is_deleted = 0
    |  AND date_start <= ?
    |  AND date_end   >= ?
    |ORDER BY date_start DESC
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, date_start)
      // date_end may be null here. Comparing with NULL is never true, so a null argument returns
      // no row.
      bindString(1, date_end)
    }

    override fun toString(): String = "PomodoroSession.sq:selectExtendedCovering"
  }

  /**
   * Stores the single date_start used for the exact match.
   */
  private inner class SelectByDateQuery<out T : Any>(
    public val date_start: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1781195472, """
    |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session
    |WHERE is_deleted = 0 AND date_start = ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, date_start)
    }

    override fun toString(): String = "PomodoroSession.sq:selectByDate"
  }

  /**
   * The only query here that reads a second table. Its listener therefore spans both tables.
   */
  private inner class SelectHistoryQuery<out T : Any>(
    public val date_start: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * pomodoro_item is included because the IN subquery reads it. A change to item rows can alter
     * which sessions qualify, and that change must reach this query's listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_session", "pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_session", "pomodoro_item", listener = listener)
    }

    /**
     * Two parameters: the date_start bound and the LIMIT, bound in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1233470825, """
    |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session
    |WHERE is_deleted = 0
    |  AND date_start < ?
    |  AND id IN (SELECT session_id FROM pomodoro_item WHERE is_deleted = 0)
    |ORDER BY date_start DESC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, date_start)
      // Binds the caller's value as the row cap for LIMIT.
      bindLong(1, value)
    }

    override fun toString(): String = "PomodoroSession.sq:selectHistory"
  }

  /**
   * Same as SelectByIdQuery except that its SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1582213054, """
    |SELECT pomodoro_session.id, pomodoro_session.date_start, pomodoro_session.date_end, pomodoro_session.status, pomodoro_session.timer_minutes, pomodoro_session.started_at, pomodoro_session.ended_at, pomodoro_session.created_at, pomodoro_session.updated_at, pomodoro_session.is_deleted, pomodoro_session.deleted_at, pomodoro_session.synced_at FROM pomodoro_session WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label names the source file and the query, and shows up when the Query is printed.
     */
    override fun toString(): String = "PomodoroSession.sq:selectByIdAnyState"
  }
}
