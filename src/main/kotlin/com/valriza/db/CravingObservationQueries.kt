/*
 * Gives typed access to the craving_observation table through a SqlDriver. Reads return Query
 * objects that map each cursor row by column position, either into a caller's lambda or into a
 * Craving_observation. Writes run parameterized statements and then notify the craving_observation
 * table, so listening queries run again. Rows are soft-deleted through is_deleted and deleted_at,
 * and synced_at is compared with updated_at to find unsynced changes. A sync pass reads
 * selectDirty, pushes those rows, then calls markSynced with the updated_at it saw, which leaves
 * rows edited in the meantime still dirty.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Keeps no state of its own beyond the driver that it passes to TransacterImpl, so transactions
 * and query notification go through that driver.
 */
class CravingObservationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads only rows with is_deleted = 0, newest created_at first. The cursor indexes 0 to 11 must
   * stay in the same order as the SELECT column list. Every column except deleted_at and synced_at
   * is read with !!, so a NULL in any of those ten columns throws while mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_393_794_013, arrayOf("craving_observation"), driver, "CravingObservation.sq",
      "selectAll",
      "SELECT craving_observation.id, craving_observation.habit, craving_observation.date, craving_observation.sensations, craving_observation.zones, craving_observation.intensity, craving_observation.outcome, craving_observation.created_at, craving_observation.updated_at, craving_observation.is_deleted, craving_observation.deleted_at, craving_observation.synced_at FROM craving_observation WHERE is_deleted = 0 ORDER BY created_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Uses the generic overload with a lambda that copies the twelve columns into
   * Craving_observation in the same order.
   */
  public fun selectAll(): Query<Craving_observation> = selectAll { id, habit, date, sensations,
      zones, intensity, outcome, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Craving_observation(
      id,
      habit,
      date,
      sensations,
      zones,
      intensity,
      outcome,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Builds a SelectByHabitQuery instead of a plain Query, so that habit is bound as a parameter
   * each time the query runs. It also hides soft-deleted rows and sorts the same way as selectAll.
   */
  public fun <T : Any> selectByHabit(habit: String, mapper: (
    id: String,
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByHabitQuery(habit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda names its second parameter habit_ so that it does not shadow the habit argument of
   * this method.
   */
  public fun selectByHabit(habit: String): Query<Craving_observation> = selectByHabit(habit) { id,
      habit_, date, sensations, zones, intensity, outcome, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Craving_observation(
      id,
      habit_,
      date,
      sensations,
      zones,
      intensity,
      outcome,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, so soft-deleted rows still count as dirty and their deletion can be
   * pushed. A row with synced_at 100 and updated_at 150 is returned, as is any row whose synced_at
   * is NULL. A row with synced_at 150 and updated_at 150 is not returned. No ORDER BY is given, so
   * row order is left to the database.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-591_059_186, arrayOf("craving_observation"), driver,
      "CravingObservation.sq", "selectDirty",
      "SELECT craving_observation.id, craving_observation.habit, craving_observation.date, craving_observation.sensations, craving_observation.zones, craving_observation.intensity, craving_observation.outcome, craving_observation.created_at, craving_observation.updated_at, craving_observation.is_deleted, craving_observation.deleted_at, craving_observation.synced_at FROM craving_observation WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectDirty(): Query<Craving_observation> = selectDirty { id, habit, date, sensations,
      zones, intensity, outcome, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Craving_observation(
      id,
      habit,
      date,
      sensations,
      zones,
      intensity,
      outcome,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectByHabit, the query class for this method applies no is_deleted filter, so
   * soft-deleted rows are found too. This lets restore or sync code inspect a row in any state.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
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
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda names its first parameter id_ so that it does not shadow the id argument of this
   * method.
   */
  public fun selectByIdAnyState(id: String): Query<Craving_observation> = selectByIdAnyState(id) { id_,
      habit, date, sensations, zones, intensity, outcome, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Craving_observation(
      id_,
      habit,
      date,
      sensations,
      zones,
      intensity,
      outcome,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  public fun insert(
    id: String,
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
    created_at: Long,
    updated_at: Long,
  ) {
    // is_deleted, deleted_at and synced_at are not in the column list, so a new row gets whatever
    // values the table declares for those columns.
    driver.execute(-455_053_087, """
        |INSERT INTO craving_observation(id, habit, date, sensations, zones, intensity, outcome, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indexes are zero-based and follow the order of the nine placeholders.
          bindString(0, id)
          bindString(1, habit)
          bindString(2, date)
          bindString(3, sensations)
          bindString(4, zones)
          bindLong(5, intensity)
          bindString(6, outcome)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Uses the same integer as the execute call above and emits the table name, so every Query
    // listening on craving_observation is told to run again.
    notifyQueries(-455_053_087) { emit ->
      emit("craving_observation")
    }
  }

  /**
   * Keeps the row but flags it as deleted. Raising updated_at above synced_at makes selectDirty
   * return the row again, so the deletion gets synced.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_318_877_341,
        """UPDATE craving_observation SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          // deleted_at is nullable, so a null here stores NULL even though is_deleted becomes 1.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1_318_877_341) { emit ->
      emit("craving_observation")
    }
  }

  /**
   * Leaves is_deleted, deleted_at and synced_at unchanged. If the caller passes a newer
   * updated_at, the edit shows up in selectDirty.
   */
  public fun update(
    habit: String,
    date: String,
    sensations: String,
    zones: String,
    intensity: Long,
    outcome: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-110_106_895,
        """UPDATE craving_observation SET habit = ?, date = ?, sensations = ?, zones = ?, intensity = ?, outcome = ?, updated_at = ? WHERE id = ?""",
        8) {
          bindString(0, habit)
          bindString(1, date)
          bindString(2, sensations)
          bindString(3, zones)
          bindLong(4, intensity)
          bindString(5, outcome)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(-110_106_895) { emit ->
      emit("craving_observation")
    }
  }

  public fun restore(updated_at: Long, id: String) {
    // Clears both deletion columns together, so a restored row looks like a row that was never
    // deleted. The new updated_at marks it dirty for sync.
    driver.execute(-2_081_363_610, """UPDATE craving_observation SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-2_081_363_610) { emit ->
      emit("craving_observation")
    }
  }

  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard makes this a compare-and-set. For example, sync reads the row at
    // updated_at 150, and a local edit then raises it to 200. This call with 150 then matches no
    // rows, so synced_at keeps its old value and the edit stays dirty.
    driver.execute(-1_773_196_337,
        """UPDATE craving_observation SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1_773_196_337) { emit ->
      emit("craving_observation")
    }
  }

  /**
   * Each instance holds its habit value for its lifetime. Listeners register on the table name, so
   * any write notification from this class reaches them.
   */
  private inner class SelectByHabitQuery<out T : Any>(
    public val habit: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("craving_observation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("craving_observation", listener = listener)
    }

    /**
     * Binds habit into the single placeholder each time the query runs, so re-running after a
     * notification reuses the same habit value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_866_459_033, """
    |SELECT craving_observation.id, craving_observation.habit, craving_observation.date, craving_observation.sensations, craving_observation.zones, craving_observation.intensity, craving_observation.outcome, craving_observation.created_at, craving_observation.updated_at, craving_observation.is_deleted, craving_observation.deleted_at, craving_observation.synced_at FROM craving_observation WHERE habit = ? AND is_deleted = 0 ORDER BY created_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, habit)
    }

    override fun toString(): String = "CravingObservation.sq:selectByHabit"
  }

  /**
   * Works the same way as SelectByHabitQuery, except that it matches on id and has no deletion
   * filter.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("craving_observation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("craving_observation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-678_617_797, """
    |SELECT craving_observation.id, craving_observation.habit, craving_observation.date, craving_observation.sensations, craving_observation.zones, craving_observation.intensity, craving_observation.outcome, craving_observation.created_at, craving_observation.updated_at, craving_observation.is_deleted, craving_observation.deleted_at, craving_observation.synced_at FROM craving_observation WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the file and query name, which identifies the query in logs and debugging output.
     */
    override fun toString(): String = "CravingObservation.sq:selectByIdAnyState"
  }
}
