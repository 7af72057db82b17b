/*
 * Reads, writes and deletes byte blobs keyed by id in the file_blob table through a SqlDriver.
 * After put and remove, listeners on the file_blob table are notified, so live selectById queries
 * can re-run.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class FileBlobQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * If the bytes column is null, the mapper throws NullPointerException.
   */
  public fun selectById(id: String): Query<ByteArray> = SelectByIdQuery(id) { cursor ->
    cursor.getBytes(0)!!
  }

  public fun put(
    id: String,
    bytes: ByteArray,
    kept_at: Long,
  ) {
    driver.execute(73602588,
        """INSERT OR REPLACE INTO file_blob(id, bytes, kept_at) VALUES (?, ?, ?)""", 3) {
          // Bind indexes are zero-based and follow the placeholder order id, bytes, kept_at.
          bindString(0, id)
          bindBytes(1, bytes)
          bindLong(2, kept_at)
        }
    // Emitting file_blob reaches the listeners that SelectByIdQuery registers on that table name.
    notifyQueries(73602588) { emit ->
      emit("file_blob")
    }
  }

  public fun remove(id: String) {
    driver.execute(-1991205289, """DELETE FROM file_blob WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1991205289) { emit ->
      emit("file_blob")
    }
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("file_blob", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("file_blob", listener = listener)
    }

    /**
     * The current id is bound on each execution, so a re-run after a notification reads the latest
     * row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1955375937, """SELECT bytes FROM file_blob WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "FileBlob.sq:selectById"
  }
}
