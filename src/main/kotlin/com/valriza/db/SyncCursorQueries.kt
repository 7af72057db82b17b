/*
 * Reads and writes per-entity last-pulled timestamps in the sync_cursor table through a SqlDriver.
 * Both write methods notify listeners registered under the "sync_cursor" key, which getCursor's
 * query subscribes to, so observers re-run after an upsert or clear.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SyncCursorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The non-null assertion means a row storing NULL in last_pulled_at would throw when mapped.
   */
  public fun getCursor(entity: String): Query<Long> = GetCursorQuery(entity) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertCursor(entity: String, last_pulled_at: Long) {
    // When a uniqueness conflict occurs, SQLite replaces the old row, so a later call overwrites
    // rather than fails.
    driver.execute(926304400, """
        |INSERT OR REPLACE INTO sync_cursor(entity, last_pulled_at)
        |VALUES (?, ?)
        """.trimMargin(), parameters = 2) {
          bindString(0, entity)
          bindLong(1, last_pulled_at)
        }
    notifyQueries(926304400) { emit ->
      emit("sync_cursor")
    }
  }

  public fun clearAll() {
    // Removes the cursors for all entities in one statement.
    driver.execute(161802431, """DELETE FROM sync_cursor""", parameters = 0)
    notifyQueries(161802431) { emit ->
      emit("sync_cursor")
    }
  }

  private inner class GetCursorQuery<out T : Any>(
    public val entity: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_cursor", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_cursor", listener = listener)
    }

    /**
     * Binds the entity at each execution, so re-runs triggered by notifications read current data.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1955696895,
        """SELECT last_pulled_at FROM sync_cursor WHERE entity = ?""", mapper, 1) {
      bindString(0, entity)
    }

    override fun toString(): String = "SyncCursor.sq:getCursor"
  }
}
