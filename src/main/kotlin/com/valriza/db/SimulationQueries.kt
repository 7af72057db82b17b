/*
 * Holds the SQL reads and writes for the simulation table and maps each result row into a
 * caller-supplied function or a Simulation value. Reads return Query objects that listen on the
 * "simulation" table. Every write runs one statement through the driver and then notifies that
 * table, so any listening query re-runs. Soft deletion keeps rows in place behind the is_deleted
 * flag. Sync state is tracked by comparing synced_at with updated_at: edits bump updated_at, and
 * markSynced records the sync time.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Each select and its query object share this driver. Its listeners are keyed by the table name
 * "simulation", so a write through any method here reaches every open query.
 */
@StabilityInferred(parameters = 0)
public class SimulationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Skips soft-deleted rows and sorts by order_index, using created_at to break ties. Cursor
   * columns 0 to 8 follow the SELECT list in the same order as the mapper's parameters. The !!
   * calls apply only to columns the mapper takes as non-null, and they throw if such a column is
   * NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_007_456_444, arrayOf("simulation"), driver, "Simulation.sq",
      "selectAll",
      "SELECT simulation.id, simulation.name, simulation.note, simulation.order_index, simulation.created_at, simulation.updated_at, simulation.is_deleted, simulation.deleted_at, simulation.synced_at FROM simulation WHERE is_deleted = 0 ORDER BY order_index, created_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  /**
   * Same query as above, with each row mapped straight into a Simulation in column order.
   */
  public fun selectAll(): Query<Simulation> = selectAll { id, name, note, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Simulation(
      id,
      name,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one id among live rows only, so a soft-deleted id gives an empty result. Use
   * selectByIdAnyState when deleted rows must be found too.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    note: String?,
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
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectById(id: String): Query<Simulation> = selectById(id) { id_, name, note,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Simulation(
      id_,
      name,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty if it was never synced or was changed after its last sync. For example,
   * synced_at 150 and updated_at 200 is dirty, while 200 and 200 is not. There is no is_deleted
   * filter, so soft-deleted rows also show up here and their deletion can be pushed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_795_310_411, arrayOf("simulation"), driver, "Simulation.sq",
      "selectDirty",
      "SELECT simulation.id, simulation.name, simulation.note, simulation.order_index, simulation.created_at, simulation.updated_at, simulation.is_deleted, simulation.deleted_at, simulation.synced_at FROM simulation WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectDirty(): Query<Simulation> = selectDirty { id, name, note, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Simulation(
      id,
      name,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectById, this ignores is_deleted and returns the row whatever its deletion state.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    note: String?,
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
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Simulation> = selectByIdAnyState(id) { id_, name,
      note, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Simulation(
      id_,
      name,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Only six columns are written. is_deleted, deleted_at and synced_at take whatever the table
   * definition gives them.
   */
  public fun insert(
    id: String,
    name: String,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The same numeric identifier is passed to the driver call and to the notification that
    // follows it.
    driver.execute(-324_227_366,
        """
    |INSERT INTO simulation(id, name, note, order_index, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, note)
          bindLong(3, order_index)
          bindLong(4, created_at)
          bindLong(5, updated_at)
        }
    // Without this notification, open queries would not re-run and would keep showing stale rows.
    notifyQueries(-324_227_366) { emit ->
      emit("simulation")
    }
  }

  /**
   * order_index and synced_at are left alone. Raising updated_at above synced_at therefore marks
   * the row dirty: with synced_at 150, an update at 200 makes it appear in selectDirty.
   */
  public fun update(
    name: String,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(20_718_826, """
        |UPDATE simulation SET name = ?, note = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, name)
          bindString(1, note)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(20_718_826) { emit ->
      emit("simulation")
    }
  }

  /**
   * Like update, but order_index also comes from the incoming values. synced_at is not written
   * here, so callers that apply remote data must follow up with markSynced if the row should count
   * as clean.
   */
  public fun updateFromRemote(
    name: String,
    note: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-581_797_606,
        """
        |UPDATE simulation SET name = ?, note = ?, order_index = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 5) {
          bindString(0, name)
          bindString(1, note)
          bindLong(2, order_index)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(-581_797_606) { emit ->
      emit("simulation")
    }
  }

  /**
   * The row stays in the table. Bumping updated_at makes the deletion show up in selectDirty,
   * while selectAll and selectById stop returning it.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-105_442_794, """
        |UPDATE simulation SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          // bindLong accepts the nullable deleted_at, so a null here stores NULL.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-105_442_794) { emit ->
      emit("simulation")
    }
  }

  /**
   * Undoes softDelete by clearing both the flag and deleted_at. The new updated_at makes the
   * restore dirty too.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1_974_233_741, """
        |UPDATE simulation SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1_974_233_741) { emit ->
      emit("simulation")
    }
  }

  /**
   * updated_at is the value the caller read when it took its snapshot. If the row was edited
   * afterwards, for example stored 250 against a passed 200, the guard fails and the row stays
   * dirty for the next sync.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(1_097_450_824, "UPDATE simulation SET synced_at = ? WHERE id = ? AND updated_at <= ?",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row.
    notifyQueries(1_097_450_824) { emit ->
      emit("simulation")
    }
  }

  /**
   * The id is held so that each execute binds the current value. The listener hooks tie this query
   * to the "simulation" table, which every write method here notifies.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("simulation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("simulation", listener = listener)
    }

    /**
     * Runs on each execute or re-run triggered by a notification, so the result always reflects
     * the latest rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_166_337_393,
        """
        |SELECT simulation.id, simulation.name, simulation.note, simulation.order_index, simulation.created_at, simulation.updated_at, simulation.is_deleted, simulation.deleted_at, simulation.synced_at FROM simulation WHERE id = ? AND is_deleted = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives a readable label made of the query file and query name.
     */
    override fun toString(): String = "Simulation.sq:selectById"
  }

  /**
   * Mirrors SelectByIdQuery with the same listener wiring, but its SQL has no is_deleted
   * condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("simulation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("simulation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_017_696_844,
        """
        |SELECT simulation.id, simulation.name, simulation.note, simulation.order_index, simulation.created_at, simulation.updated_at, simulation.is_deleted, simulation.deleted_at, simulation.synced_at FROM simulation WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label tells this query apart from selectById when both are in use.
     */
    override fun toString(): String = "Simulation.sq:selectByIdAnyState"
  }
}
