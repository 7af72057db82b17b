/*
 * Wraps the simulation_line table on top of a SqlDriver. Reads return Query objects that run their
 * SQL only when executed, and map each cursor row through a mapper lambda supplied by the caller;
 * the overloads without a mapper build Simulation_line values. Each write runs one statement and
 * then notifies listeners on simulation_line, so every Query over that table hears about the
 * change. Deletion is soft: selectAll and selectBySimulation skip rows with is_deleted set, while
 * selectByIdAnyState and selectDirty still see them. A row needs sync while synced_at is null or
 * older than updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl gives callers transaction blocks over the same driver, so several of
 * these writes can be grouped.
 */
public class SimulationLineQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back ordered by simulation_id, then order_index, then created_at, so one
   * simulation's lines sit together and equal order_index values fall back to creation time.
   * Columns 0 to 7 are read with !! to match the mapper's non-null parameters; deleted_at and
   * synced_at pass through as nullable. The integer identifies the statement to the driver, and
   * the array names the table whose changes notify listeners.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    simulation_id: String,
    label: String,
    expression: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_079_258_416, arrayOf("simulation_line"), driver, "SimulationLine.sq",
      "selectAll",
      "SELECT simulation_line.id, simulation_line.simulation_id, simulation_line.label, simulation_line.expression, simulation_line.order_index, simulation_line.created_at, simulation_line.updated_at, simulation_line.is_deleted, simulation_line.deleted_at, simulation_line.synced_at FROM simulation_line WHERE is_deleted = 0 ORDER BY simulation_id, order_index, created_at")
      { cursor ->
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
   * Maps each row straight into Simulation_line in column order.
   */
  public fun selectAll(): Query<Simulation_line> = selectAll { id, simulation_id, label, expression,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Simulation_line(
      id,
      simulation_id,
      label,
      expression,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Goes through SelectBySimulationQuery rather than the plain Query constructor because the SQL
   * binds simulation_id; the cursor columns are read in the same order as in selectAll.
   */
  public fun <T : Any> selectBySimulation(simulation_id: String, mapper: (
    id: String,
    simulation_id: String,
    label: String,
    expression: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySimulationQuery(simulation_id) { cursor ->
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
   * The lambda names its second parameter simulation_id_ so it does not shadow the function
   * argument.
   */
  public fun selectBySimulation(simulation_id: String): Query<Simulation_line> =
      selectBySimulation(simulation_id) { id, simulation_id_, label, expression, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Simulation_line(
      id,
      simulation_id_,
      label,
      expression,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Deleted rows are included, so soft deletes are also reported for sync. Example: a row with
   * updated_at 200 and synced_at 150 is dirty, while one with synced_at 200 is not. There is no
   * ORDER BY, so row order is whatever the database returns.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    simulation_id: String,
    label: String,
    expression: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(2_082_910_113, arrayOf("simulation_line"), driver, "SimulationLine.sq",
      "selectDirty",
      "SELECT simulation_line.id, simulation_line.simulation_id, simulation_line.label, simulation_line.expression, simulation_line.order_index, simulation_line.created_at, simulation_line.updated_at, simulation_line.is_deleted, simulation_line.deleted_at, simulation_line.synced_at FROM simulation_line WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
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

  public fun selectDirty(): Query<Simulation_line> = selectDirty { id, simulation_id, label,
      expression, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Simulation_line(
      id,
      simulation_id,
      label,
      expression,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one id without the is_deleted filter, so soft-deleted rows are returned too; an
   * absent id yields no rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    simulation_id: String,
    label: String,
    expression: String,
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

  public fun selectByIdAnyState(id: String): Query<Simulation_line> = selectByIdAnyState(id) { id_,
      simulation_id, label, expression, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Simulation_line(
      id_,
      simulation_id,
      label,
      expression,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Binds only seven columns, so is_deleted, deleted_at and synced_at take whatever defaults the
   * table declares.
   */
  public fun insert(
    id: String,
    simulation_id: String,
    label: String,
    expression: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 7 is the number of bound parameters and must match the placeholders; binder indexes
    // start at zero.
    driver.execute(1_062_901_870,
        """
    |INSERT INTO simulation_line(id, simulation_id, label, expression, order_index, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, simulation_id)
          bindString(2, label)
          bindString(3, expression)
          bindLong(4, order_index)
          bindLong(5, created_at)
          bindLong(6, updated_at)
        }
    // Runs after the statement so listeners re-execute against the new data; every write here ends
    // the same way.
    notifyQueries(1_062_901_870) { emit -> emit("simulation_line") }
  }

  /**
   * Changes only label and expression and sets updated_at, which makes the row dirty again once
   * updated_at exceeds synced_at. There is no is_deleted check, so a soft-deleted line can still
   * be edited.
   */
  public fun update(
    label: String,
    expression: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_407_848_062,
        """
    |UPDATE simulation_line SET label = ?, expression = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 4) {
          bindString(0, label)
          bindString(1, expression)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1_407_848_062) { emit -> emit("simulation_line") }
  }

  /**
   * Moves one line by rewriting its order_index; reordering several lines takes one call each, and
   * readers break equal indexes by created_at.
   */
  public fun setOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(105_415_809,
        """
    |UPDATE simulation_line SET order_index = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(105_415_809) { emit -> emit("simulation_line") }
  }

  /**
   * Overwrites every content column, simulation_id included, so a line can move to another
   * simulation, and it takes updated_at from the caller. It leaves synced_at and is_deleted
   * untouched, so whether the row then reads as dirty depends on the synced_at already stored.
   */
  public fun updateFromRemote(
    simulation_id: String,
    label: String,
    expression: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_230_472_786,
        """
    |UPDATE simulation_line SET simulation_id = ?, label = ?, expression = ?, order_index = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 6) {
          bindString(0, simulation_id)
          bindString(1, label)
          bindString(2, expression)
          bindLong(3, order_index)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(-1_230_472_786) { emit -> emit("simulation_line") }
  }

  /**
   * Sets updated_at as well as the flag so the deletion shows up in selectDirty; deleted_at is
   * nullable and bound as given.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(158_208_426,
        """
    |UPDATE simulation_line SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(158_208_426) { emit -> emit("simulation_line") }
  }

  /**
   * The is_deleted = 0 filter keeps lines deleted earlier from having their deleted_at and
   * updated_at overwritten.
   */
  public fun softDeleteForSimulation(
    deleted_at: Long?,
    updated_at: Long,
    simulation_id: String,
  ) {
    driver.execute(-159_217_114,
        """
    |UPDATE simulation_line SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE simulation_id = ? AND is_deleted = 0
    """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, simulation_id)
        }
    notifyQueries(-159_217_114) { emit -> emit("simulation_line") }
  }

  /**
   * Reverses softDelete: it clears deleted_at and sets updated_at, which makes the restored row
   * dirty for sync again.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(2_025_567_097,
        """
    |UPDATE simulation_line SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
    """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(2_025_567_097) { emit -> emit("simulation_line") }
  }

  // Only marks the row synced if it hasn't been modified after the given updated_at.
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Example: a row uploaded at updated_at 100 and then edited to 120 before this call keeps its
    // old synced_at, because 120 <= 100 fails, so selectDirty still returns it.
    driver.execute(1_361_102_044,
        """
    |UPDATE simulation_line SET synced_at = ? WHERE id = ? AND updated_at <= ?
    """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1_361_102_044) { emit -> emit("simulation_line") }
  }

  /**
   * An inner class so it can reach the outer driver. It subscribes under the table name
   * simulation_line, the same name every write emits.
   */
  private inner class SelectBySimulationQuery<out T : Any>(
    public val simulation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("simulation_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("simulation_line", listener = listener)
    }

    /**
     * Binds simulation_id again on each execution, so a re-run after a notification reads the
     * current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_190_767_375,
        """
    |SELECT simulation_line.id, simulation_line.simulation_id, simulation_line.label, simulation_line.expression, simulation_line.order_index, simulation_line.created_at, simulation_line.updated_at, simulation_line.is_deleted, simulation_line.deleted_at, simulation_line.synced_at FROM simulation_line WHERE simulation_id = ? AND is_deleted = 0 ORDER BY order_index, created_at
    """.trimMargin(), mapper, 1) {
          bindString(0, simulation_id)
        }

    override fun toString(): String = "SimulationLine.sq:selectBySimulation"
  }

  /**
   * Follows the same pattern as SelectBySimulationQuery but is keyed by id. It listens to the
   * whole table, so a write to any line notifies it, not only writes to this id.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("simulation_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("simulation_line", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_624_286_904,
        """
    |SELECT simulation_line.id, simulation_line.simulation_id, simulation_line.label, simulation_line.expression, simulation_line.order_index, simulation_line.created_at, simulation_line.updated_at, simulation_line.is_deleted, simulation_line.deleted_at, simulation_line.synced_at FROM simulation_line WHERE id = ?
    """.trimMargin(), mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "SimulationLine.sq:selectByIdAnyState"
  }
}
