/*
 * Reads and writes progress-history rows for one objective through a SqlDriver. Each select
 * function returns a lazy Query, and its inner class binds the objective id and runs the SQL only
 * when executed. These queries register listeners on the objective_progress_history table. Insert
 * and deleteByObjective run straight away and then notify that table, so live queries re-run. Each
 * select has a generic form that takes a mapper and a convenience form that builds
 * Objective_progress_history.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ObjectiveProgressHistoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor is read by index 0 to 3, so these indexes must match the column order of the
   * SELECT. The !! assumes that none of these columns holds NULL.
   */
  public fun <T : Any> selectByObjective(objective_id: String, mapper: (
    id: String,
    objective_id: String,
    progress: Long,
    recorded_at: Long,
  ) -> T): Query<T> = SelectByObjectiveQuery(objective_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectByObjective(objective_id: String): Query<Objective_progress_history> =
      selectByObjective(objective_id) { id, objective_id_, progress, recorded_at ->
    Objective_progress_history(
      id,
      objective_id_,
      progress,
      recorded_at
    )
  }

  /**
   * The query yields at most one row, the one with the largest recorded_at. It yields no row if no
   * history exists for the objective.
   */
  public fun <T : Any> selectLatestForObjective(objective_id: String, mapper: (
    id: String,
    objective_id: String,
    progress: Long,
    recorded_at: Long,
  ) -> T): Query<T> = SelectLatestForObjectiveQuery(objective_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectLatestForObjective(objective_id: String): Query<Objective_progress_history> =
      selectLatestForObjective(objective_id) { id, objective_id_, progress, recorded_at ->
    Objective_progress_history(
      id,
      objective_id_,
      progress,
      recorded_at
    )
  }

  public fun insert(
    id: String,
    objective_id: String,
    progress: Long,
    recorded_at: Long,
  ) {
    // The integer identifies this statement and is the same one passed to notifyQueries. The 4 is
    // the number of bound parameters.
    driver.execute(-1745417663, """
        |INSERT INTO objective_progress_history(id, objective_id, progress, recorded_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Bind indexes start at zero and follow the order of the placeholders in VALUES.
          bindString(0, id)
          bindString(1, objective_id)
          bindLong(2, progress)
          bindLong(3, recorded_at)
        }
    // Notifying the table name reaches the listeners of both select query classes, so their
    // results refresh after every insert.
    notifyQueries(-1745417663) { emit ->
      emit("objective_progress_history")
    }
  }

  /**
   * Deletes every history row of the objective. If no rows match, the table is still notified.
   */
  public fun deleteByObjective(objective_id: String) {
    driver.execute(-407213201, """DELETE FROM objective_progress_history WHERE objective_id = ?""",
        1) {
          bindString(0, objective_id)
        }
    notifyQueries(-407213201) { emit ->
      emit("objective_progress_history")
    }
  }

  /**
   * Keeps the objective id so that each execute binds it again. A listener is keyed on the table,
   * not on the id, so a write for any objective triggers it.
   */
  private inner class SelectByObjectiveQuery<out T : Any>(
    public val objective_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("objective_progress_history", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("objective_progress_history", listener = listener)
    }

    /**
     * Rows come back oldest first by recorded_at. The order of equal timestamps is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1046720382, """
    |SELECT objective_progress_history.id, objective_progress_history.objective_id, objective_progress_history.progress, objective_progress_history.recorded_at FROM objective_progress_history
    |WHERE objective_id = ?
    |ORDER BY recorded_at
    """.trimMargin(), mapper, 1) {
      bindString(0, objective_id)
    }

    override fun toString(): String = "ObjectiveProgressHistory.sq:selectByObjective"
  }

  private inner class SelectLatestForObjectiveQuery<out T : Any>(
    public val objective_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("objective_progress_history", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("objective_progress_history", listener = listener)
    }

    /**
     * Sorting by DESC and then applying LIMIT 1 returns the newest entry. If timestamps are equal,
     * any one of them may be returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1259794629, """
    |SELECT objective_progress_history.id, objective_progress_history.objective_id, objective_progress_history.progress, objective_progress_history.recorded_at FROM objective_progress_history
    |WHERE objective_id = ?
    |ORDER BY recorded_at DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, objective_id)
    }

    override fun toString(): String = "ObjectiveProgressHistory.sq:selectLatestForObjective"
  }
}
