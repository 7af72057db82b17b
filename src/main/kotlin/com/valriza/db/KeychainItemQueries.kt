/*
 * Reads and writes rows of the keychain_item table through a SqlDriver. Each read comes as a pair:
 * a generic form that passes the nine columns to a caller's mapper, and a plain form that builds a
 * Keychain_item from them. Every write runs one bound statement and then calls notifyQueries with
 * "keychain_item", so live Query objects on that table run again. Deletion only sets is_deleted,
 * and sync state is tracked by comparing synced_at with updated_at: selectDirty finds rows that
 * are out of sync, and markSynced clears them.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can wrap several of these calls in one transaction on the
 * same driver.
 */
public class KeychainItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 8 follow the column order of the SELECT in SelectByKeychainQuery. The !!
   * calls assert that the first seven columns are non-null, while deleted_at and synced_at may
   * come back null.
   */
  public fun <T : Any> selectByKeychain(keychain_id: String, mapper: (
    id: String,
    keychain_id: String,
    payload: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByKeychainQuery(keychain_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  /**
   * The lambda names its second value keychain_id_ so it does not shadow the function's
   * keychain_id parameter.
   */
  public fun selectByKeychain(keychain_id: String): Query<Keychain_item> = selectByKeychain(keychain_id) { id, keychain_id_, payload, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain_item(
      id,
      keychain_id_,
      payload,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, so a soft-deleted row is still returned here, unlike in
   * selectByKeychain and selectAll.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    keychain_id: String,
    payload: String,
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
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Keychain_item> = selectByIdAnyState(id) { id_,
      keychain_id, payload, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain_item(
      id_,
      keychain_id,
      payload,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row counts as dirty if it was never synced or was changed after its last sync. For example,
   * synced_at NULL is included, synced_at 100 with updated_at 150 is included, and synced_at 150
   * with updated_at 150 is excluded. Soft-deleted rows are not filtered out.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    keychain_id: String,
    payload: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(795363847, arrayOf("keychain_item"), driver, "KeychainItem.sq",
      "selectDirty",
      "SELECT keychain_item.id, keychain_item.keychain_id, keychain_item.payload, keychain_item.order_index, keychain_item.created_at, keychain_item.updated_at, keychain_item.is_deleted, keychain_item.deleted_at, keychain_item.synced_at FROM keychain_item WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectDirty(): Query<Keychain_item> = selectDirty { id, keychain_id, payload,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain_item(
      id,
      keychain_id,
      payload,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns only rows with is_deleted = 0, with no ORDER BY, so row order is whatever the database
   * yields.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    keychain_id: String,
    payload: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1813698282, arrayOf("keychain_item"), driver, "KeychainItem.sq",
      "selectAll",
      "SELECT keychain_item.id, keychain_item.keychain_id, keychain_item.payload, keychain_item.order_index, keychain_item.created_at, keychain_item.updated_at, keychain_item.is_deleted, keychain_item.deleted_at, keychain_item.synced_at FROM keychain_item WHERE is_deleted = 0")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectAll(): Query<Keychain_item> = selectAll { id, keychain_id, payload, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Keychain_item(
      id,
      keychain_id,
      payload,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not set here, so the new row takes the table's values
   * for them.
   */
  public fun insert(
    id: String,
    keychain_id: String,
    payload: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The number is the key that identifies this statement to the driver. The 6 is the placeholder
    // count, and bind indexes start at 0.
    driver.execute(783259208, """
        |INSERT INTO keychain_item(id, keychain_id, payload, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, keychain_id)
          bindString(2, payload)
          bindLong(3, order_index)
          bindLong(4, created_at)
          bindLong(5, updated_at)
        }
    // Tells every Query listening on keychain_item that its results may have changed.
    notifyQueries(783259208) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * Raising updated_at above synced_at makes the row show up in selectDirty again. order_index and
   * keychain_id are left unchanged.
   */
  public fun updatePayload(
    payload: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-541631978,
        """UPDATE keychain_item SET payload = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, payload)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-541631978) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * After this the row drops out of selectAll and selectByKeychain but stays reachable through
   * selectByIdAnyState.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(670864004,
        """UPDATE keychain_item SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
      // A null deleted_at is bound as SQL NULL.
      bindLong(0, deleted_at)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(670864004) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * Matches every row of the keychain, including rows already deleted, whose deleted_at and
   * updated_at are overwritten.
   */
  public fun softDeleteByKeychain(
    deleted_at: Long?,
    updated_at: Long,
    keychain_id: String,
  ) {
    driver.execute(-1039294755,
        """UPDATE keychain_item SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE keychain_id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, keychain_id)
        }
    notifyQueries(-1039294755) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * Can move an item to another keychain. synced_at is not changed, so the row's dirty state
   * depends on the updated_at given here.
   */
  public fun updateFromRemote(
    keychain_id: String,
    payload: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1550151432,
        """UPDATE keychain_item SET keychain_id = ?, payload = ?, order_index = ?, updated_at = ? WHERE id = ?""",
        5) {
          bindString(0, keychain_id)
          bindString(1, payload)
          bindLong(2, order_index)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(1550151432) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * Reverses softDelete by clearing both the flag and deleted_at. updated_at is bumped so the
   * change is picked up as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1946579167,
        """UPDATE keychain_item SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(1946579167) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * The argument order (synced_at, id, updated_at) differs from the SQL column order, but the
   * binds below follow the placeholders.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard stops a stale sync from hiding a newer local edit. For example, if
    // a push sent the version at updated_at 200 and a local edit then set it to 250, the check 250
    // <= 200 fails, synced_at stays as it was and the row stays dirty.
    driver.execute(1873757622,
        """UPDATE keychain_item SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1873757622) { emit ->
      emit("keychain_item")
    }
  }

  /**
   * Keeps keychain_id so that each run of execute binds the same value. It listens on the table,
   * so any write above makes it run again.
   */
  private inner class SelectByKeychainQuery<out T : Any>(
    public val keychain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("keychain_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("keychain_item", listener = listener)
    }

    /**
     * Rows come ordered by order_index, with ties broken by created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-122390492,
        """SELECT keychain_item.id, keychain_item.keychain_id, keychain_item.payload, keychain_item.order_index, keychain_item.created_at, keychain_item.updated_at, keychain_item.is_deleted, keychain_item.deleted_at, keychain_item.synced_at FROM keychain_item WHERE keychain_id = ? AND is_deleted = 0 ORDER BY order_index, created_at""",
        mapper, 1) {
      bindString(0, keychain_id)
    }

    /**
     * This string is how the query identifies itself in logs and debugging.
     */
    override fun toString(): String = "KeychainItem.sq:selectByKeychain"
  }

  /**
   * Looks up a single row by id with the same column layout, so the shared mapper indexes work for
   * both queries.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("keychain_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("keychain_item", listener = listener)
    }

    /**
     * Returns no row if the id does not exist. The caller's Query decides how an empty result is
     * handled.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-914071518,
        """SELECT keychain_item.id, keychain_item.keychain_id, keychain_item.payload, keychain_item.order_index, keychain_item.created_at, keychain_item.updated_at, keychain_item.is_deleted, keychain_item.deleted_at, keychain_item.synced_at FROM keychain_item WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "KeychainItem.sq:selectByIdAnyState"
  }
}
