/*
 * Reads and writes rows of the keychain table through a SqlDriver, returning live Query objects
 * for reads and running single statements for writes. Every read registers under the "keychain"
 * key, and every write calls notifyQueries with that key afterwards, so any listening query
 * re-executes after a change. Rows are hidden by an is_deleted flag rather than removed, and sync
 * state is tracked by comparing synced_at against updated_at. Each read comes as a generic
 * overload taking a column mapper plus a plain overload that builds a Keychain from the same
 * columns.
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
 * Holds no state of its own beyond the driver given to TransacterImpl, so several writes can be
 * grouped in that base class's transaction support.
 */
@StabilityInferred(parameters = 0)
public class KeychainQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Skips soft-deleted rows and sorts by order_index, with created_at breaking ties; rows with
   * order_index 0 created at 5 and at 3 come out as 3 then 5.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    wrapped_key: String,
    kdf: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(371197545, arrayOf("keychain"), driver, "Keychain.sq", "selectAll",
      "SELECT keychain.id, keychain.name, keychain.icon, keychain.color, keychain.wrapped_key, keychain.kdf, keychain.order_index, keychain.created_at, keychain.updated_at, keychain.is_deleted, keychain.deleted_at, keychain.synced_at FROM keychain WHERE is_deleted = 0 ORDER BY order_index, created_at") {
      // Columns are read by position in the SELECT order, 0 through 11; the first ten are asserted
      // non-null with !!, while deleted_at and synced_at may come back null.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Passes a lambda that forwards all twelve columns unchanged into the Keychain constructor.
   */
  public fun selectAll(): Query<Keychain> = selectAll { id, name, icon, color, wrapped_key, kdf,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain(
      id,
      name,
      icon,
      color,
      wrapped_key,
      kdf,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, so soft-deleted rows are returned too; it needs its own Query
   * subclass because the id must be bound on each execution.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    wrapped_key: String,
    kdf: String,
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
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda names its first argument id_ so it does not shadow the outer id parameter.
   */
  public fun selectByIdAnyState(id: String): Query<Keychain> = selectByIdAnyState(id) { id_, name,
      icon, color, wrapped_key, kdf, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Keychain(
      id_,
      name,
      icon,
      color,
      wrapped_key,
      kdf,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row counts as dirty when it has never been synced or was changed after its last sync:
   * synced_at 100 with updated_at 150 matches, synced_at 150 with updated_at 150 does not.
   * Soft-deleted rows are included.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    icon: String,
    color: String,
    wrapped_key: String,
    kdf: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(241245850, arrayOf("keychain"), driver, "Keychain.sq", "selectDirty",
      "SELECT keychain.id, keychain.name, keychain.icon, keychain.color, keychain.wrapped_key, keychain.kdf, keychain.order_index, keychain.created_at, keychain.updated_at, keychain.is_deleted, keychain.deleted_at, keychain.synced_at FROM keychain WHERE synced_at IS NULL OR synced_at < updated_at") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectDirty(): Query<Keychain> = selectDirty { id, name, icon, color, wrapped_key, kdf,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain(
      id,
      name,
      icon,
      color,
      wrapped_key,
      kdf,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Binds only nine columns; is_deleted, deleted_at and synced_at are left out of the statement.
   * The final argument 9 is the placeholder count, and binding indices start at 0.
   */
  public fun insert(
    id: String,
    name: String,
    icon: String,
    color: String,
    wrapped_key: String,
    kdf: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-483200555,
        """
        |INSERT INTO keychain(id, name, icon, color, wrapped_key, kdf, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, icon)
          bindString(3, color)
          bindString(4, wrapped_key)
          bindString(5, kdf)
          bindLong(6, order_index)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Runs after the statement so that selectAll, selectDirty and selectByIdAnyState listeners
    // re-query; skipping it would leave live queries showing stale rows.
    notifyQueries(-483200555) { emit ->
      emit("keychain")
    }
  }

  /**
   * Sets updated_at alongside the name, which makes the row dirty for selectDirty whenever the new
   * value exceeds synced_at.
   */
  public fun rename(
    name: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-234002854, """UPDATE keychain SET name = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, name)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-234002854) { emit ->
      emit("keychain")
    }
  }

  /**
   * Replaces wrapped_key and kdf in one statement, so the two columns change together.
   */
  public fun rewrap(
    wrapped_key: String,
    kdf: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-233718759, """UPDATE keychain SET wrapped_key = ?, kdf = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, wrapped_key)
          bindString(1, kdf)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-233718759) { emit ->
      emit("keychain")
    }
  }

  /**
   * Keeps the row but hides it from selectAll; the bumped updated_at makes it show up in
   * selectDirty.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-316842095, """UPDATE keychain SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-316842095) { emit ->
      emit("keychain")
    }
  }

  /**
   * Overwrites every editable column and updated_at, but leaves synced_at and is_deleted
   * untouched.
   */
  public fun updateFromRemote(
    name: String,
    icon: String,
    color: String,
    wrapped_key: String,
    kdf: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-693535147,
        """
        |UPDATE keychain
        |SET name = ?, icon = ?, color = ?, wrapped_key = ?, kdf = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 8) {
          bindString(0, name)
          bindString(1, icon)
          bindString(2, color)
          bindString(3, wrapped_key)
          bindString(4, kdf)
          bindLong(5, order_index)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(-693535147) { emit ->
      emit("keychain")
    }
  }

  /**
   * Clears both the flag and deleted_at, and bumps updated_at so the restored state is picked up
   * by selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1341032178, """UPDATE keychain SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1341032178) { emit ->
      emit("keychain")
    }
  }

  /**
   * The updated_at <= ? guard sets synced_at only if the row has not changed since the snapshot
   * being confirmed. For example, a row pushed at updated_at 150 and then renamed to updated_at
   * 200 is not matched by markSynced(…, id, 150), so it stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(886051523, """UPDATE keychain SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(886051523) { emit ->
      emit("keychain")
    }
  }

  /**
   * Listeners attach to the driver under the "keychain" key, the same key that the write methods
   * emit.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("keychain", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("keychain", listener = listener)
    }

    /**
     * Binds id on every execution, so each re-run after a notification reads the current row
     * state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1023291345,
        """SELECT keychain.id, keychain.name, keychain.icon, keychain.color, keychain.wrapped_key, keychain.kdf, keychain.order_index, keychain.created_at, keychain.updated_at, keychain.is_deleted, keychain.deleted_at, keychain.synced_at FROM keychain WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Names the query by its source file and label.
     */
    override fun toString(): String = "Keychain.sq:selectByIdAnyState"
  }
}
