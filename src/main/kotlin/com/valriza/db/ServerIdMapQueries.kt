/*
 * Reads and writes the server_id_map table through a SqlDriver. remember inserts a server-to-local
 * id pair, or skips it on a constraint conflict, then notifies table listeners. lookup returns a
 * lazy Query that selects local_id for a server_id and re-runs for listeners after remember
 * writes.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ServerIdMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The !! assumes local_id is never NULL; an unknown server_id yields no rows rather than null.
   */
  public fun lookup(server_id: String): Query<String> = LookupQuery(server_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun remember(server_id: String, local_id: String) {
    driver.execute(-774404915, """INSERT OR IGNORE INTO server_id_map(server_id, local_id) VALUES (?, ?)""", 2) {
          bindString(0, server_id)
          bindString(1, local_id)
        }
    // Notifying after the insert lets listening lookup queries re-read the new mapping.
    notifyQueries(-774404915) { emit ->
      emit("server_id_map")
    }
  }

  private inner class LookupQuery<out T : Any>(
    public val server_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("server_id_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("server_id_map", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1374148538, """SELECT local_id FROM server_id_map WHERE server_id = ?""", mapper, 1) {
          bindString(0, server_id)
        }

    override fun toString(): String = "ServerIdMap.sq:lookup"
  }
}
