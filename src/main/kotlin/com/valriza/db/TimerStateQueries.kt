/*
 * Reads and writes rows of the timer_state table through a SQLDelight SqlDriver, offering a lookup
 * of the 'current' row, a list of undeleted rows, a list of unsynced rows and a lookup by id, plus
 * insert, update, soft delete, restore and sync marking. Each select has two forms: a generic one
 * that reads the fourteen columns by position and passes them to a caller's mapper, and a
 * no-argument one that passes that mapper the Timer_state constructor. Every mutation runs its
 * statement and then notifies listeners on "timer_state", so live Query objects from any select
 * here re-run. Sync tracking compares two columns: callers pass updated_at on each write,
 * markSynced sets synced_at, and selectDirty returns rows whose synced_at is null or older.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class TimerStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Matches only the row whose id is the literal 'current' and does not filter on is_deleted, so a
   * soft-deleted current row is still returned.
   */
  public fun <T : Any> selectCurrent(mapper: (
    id: String,
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-448138761, arrayOf("timer_state"), driver, "TimerState.sq", "selectCurrent",
      "SELECT timer_state.id, timer_state.running, timer_state.started_at, timer_state.planned_minutes, timer_state.item_id, timer_state.skill_id, timer_state.paused_at, timer_state.paused_accum_ms, timer_state.device, timer_state.created_at, timer_state.updated_at, timer_state.is_deleted, timer_state.deleted_at, timer_state.synced_at FROM timer_state WHERE id = 'current'") {
      // Columns are read by index in SELECT order; the non-null parameters use !!, so a NULL
      // stored in one of those columns throws NullPointerException while mapping, and the nullable
      // ones pass through unchanged.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * Same query, with each row built into a Timer_state.
   */
  public fun selectCurrent(): Query<Timer_state> = selectCurrent { id, running, started_at,
      planned_minutes, item_id, skill_id, paused_at, paused_accum_ms, device, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Timer_state(
      id,
      running,
      started_at,
      planned_minutes,
      item_id,
      skill_id,
      paused_at,
      paused_accum_ms,
      device,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Keeps only rows with is_deleted = 0, so a row hidden by softDelete reappears after restore;
   * with no ORDER BY, row order is whatever the database returns.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1777966367, arrayOf("timer_state"), driver, "TimerState.sq",
      "selectAll",
      "SELECT timer_state.id, timer_state.running, timer_state.started_at, timer_state.planned_minutes, timer_state.item_id, timer_state.skill_id, timer_state.paused_at, timer_state.paused_accum_ms, timer_state.device, timer_state.created_at, timer_state.updated_at, timer_state.is_deleted, timer_state.deleted_at, timer_state.synced_at FROM timer_state WHERE is_deleted = 0")
      {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  public fun selectAll(): Query<Timer_state> = selectAll { id, running, started_at, planned_minutes,
      item_id, skill_id, paused_at, paused_accum_ms, device, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Timer_state(
      id,
      running,
      started_at,
      planned_minutes,
      item_id,
      skill_id,
      paused_at,
      paused_accum_ms,
      device,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when it was never synced or was written after its last sync: with updated_at
   * 1000, synced_at NULL or 900 is returned, while 1000 is not. There is no is_deleted filter, so
   * soft-deleted rows are returned too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-768614448, arrayOf("timer_state"), driver, "TimerState.sq",
      "selectDirty",
      "SELECT timer_state.id, timer_state.running, timer_state.started_at, timer_state.planned_minutes, timer_state.item_id, timer_state.skill_id, timer_state.paused_at, timer_state.paused_accum_ms, timer_state.device, timer_state.created_at, timer_state.updated_at, timer_state.is_deleted, timer_state.deleted_at, timer_state.synced_at FROM timer_state WHERE synced_at IS NULL OR synced_at < updated_at")
      {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  public fun selectDirty(): Query<Timer_state> = selectDirty { id, running, started_at,
      planned_minutes, item_id, skill_id, paused_at, paused_accum_ms, device, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Timer_state(
      id,
      running,
      started_at,
      planned_minutes,
      item_id,
      skill_id,
      paused_at,
      paused_accum_ms,
      device,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike the other selects, the id is a bound parameter, so this uses SelectByIdAnyStateQuery
   * rather than a fixed SQL string; deleted and undeleted rows both match.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13)
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not shadow this function's id argument.
   */
  public fun selectByIdAnyState(id: String): Query<Timer_state> = selectByIdAnyState(id) { id_,
      running, started_at, planned_minutes, item_id, skill_id, paused_at, paused_accum_ms, device,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Timer_state(
      id_,
      running,
      started_at,
      planned_minutes,
      item_id,
      skill_id,
      paused_at,
      paused_accum_ms,
      device,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not in the column list, so this statement does not
   * set them.
   */
  public fun insert(
    id: String,
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indexes are zero-based and follow the placeholder order, and the count 11 must equal
    // the number of placeholders.
    driver.execute(-1619933473,
        """
        |INSERT INTO timer_state(id, running, started_at, planned_minutes, item_id, skill_id, paused_at, paused_accum_ms, device, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindLong(1, running)
          bindLong(2, started_at)
          bindLong(3, planned_minutes)
          bindString(4, item_id)
          bindString(5, skill_id)
          bindLong(6, paused_at)
          bindLong(7, paused_accum_ms)
          bindString(8, device)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    // Emitting the table name makes every live Query registered on "timer_state" re-execute,
    // including SelectByIdAnyStateQuery.
    notifyQueries(-1619933473) { emit ->
      emit("timer_state")
    }
  }

  /**
   * Parameters follow the placeholder order, so id comes last for the WHERE clause. synced_at,
   * is_deleted and created_at are left alone, so passing an updated_at later than synced_at makes
   * the row show up in selectDirty again. An id with no row changes nothing and raises no error.
   */
  public fun update(
    running: Long,
    started_at: Long?,
    planned_minutes: Long,
    item_id: String?,
    skill_id: String?,
    paused_at: Long?,
    paused_accum_ms: Long,
    device: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1274987281,
        """
        |UPDATE timer_state
        |SET running = ?, started_at = ?, planned_minutes = ?, item_id = ?, skill_id = ?, paused_at = ?, paused_accum_ms = ?, device = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          bindLong(0, running)
          bindLong(1, started_at)
          bindLong(2, planned_minutes)
          bindString(3, item_id)
          bindString(4, skill_id)
          bindLong(5, paused_at)
          bindLong(6, paused_accum_ms)
          bindString(7, device)
          bindLong(8, updated_at)
          bindString(9, id)
        }
    notifyQueries(-1274987281) { emit ->
      emit("timer_state")
    }
  }

  /**
   * The row is kept and only flagged, so selectByIdAnyState and selectDirty still see it;
   * deleted_at is nullable, so a row can have is_deleted = 1 with deleted_at NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(343318427,
        """UPDATE timer_state SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(343318427) { emit ->
      emit("timer_state")
    }
  }

  /**
   * Clears both the flag and deleted_at, so selectAll returns the row again; updated_at is set
   * from the caller, which can make the row dirty for the next sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(462050088,
        """UPDATE timer_state SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(462050088) { emit ->
      emit("timer_state")
    }
  }

  /**
   * updated_at is the value from the snapshot that was synced, and the row is only marked if it
   * has not changed since. Example: a row pushed at updated_at 1000 and then edited to 1200 does
   * not match 1200 <= 1000, so it keeps its old synced_at and stays dirty. Passing NULL for
   * synced_at leaves a matching row dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(1546212045,
        """UPDATE timer_state SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1546212045) { emit ->
      emit("timer_state")
    }
  }

  /**
   * An inner class so it can use the enclosing driver; it holds the id and binds it again on each
   * execute, so a re-run after a notification looks up the same row.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that the mutations emit, which is what makes this query
     * re-run after writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("timer_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("timer_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1741121081,
        """SELECT timer_state.id, timer_state.running, timer_state.started_at, timer_state.planned_minutes, timer_state.item_id, timer_state.skill_id, timer_state.paused_at, timer_state.paused_accum_ms, timer_state.device, timer_state.created_at, timer_state.updated_at, timer_state.is_deleted, timer_state.deleted_at, timer_state.synced_at FROM timer_state WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Identifies the query by its .sq file and label, matching the names the other selects pass to
     * Query.
     */
    override fun toString(): String = "TimerState.sq:selectByIdAnyState"
  }
}
