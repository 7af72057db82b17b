/*
 * Provides typed reads and writes on the relation_item table through a SqlDriver. Each read comes
 * as a pair: a generic method that passes the eight columns, read by cursor position, to a caller
 * mapper, and an overload that builds Relation_item from them. Reads return lazy Query objects
 * that listen on "relation_item", and each write runs one statement and then calls notifyQueries
 * with that table name, so live queries re-run. Sync state is kept by comparing synced_at with
 * updated_at: writes set updated_at, selectDirty finds rows whose synced_at is NULL or older than
 * updated_at, and markSynced sets synced_at only when updated_at has not passed the caller's
 * value.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl lets callers group several of these writes in one transaction on the
 * same driver that every query here uses.
 */
public class RelationItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index 0 to 7 in SELECT order. The !! calls throw NullPointerException if
   * id, vault_id, payload, created_at, updated_at or is_deleted comes back NULL, while deleted_at
   * and synced_at pass through as nullable.
   */
  public fun <T : Any> selectByVault(vault_id: String, mapper: (
    id: String,
    vault_id: String,
    payload: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByVaultQuery(vault_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectByVault(vault_id: String): Query<Relation_item> = selectByVault(vault_id) {
      // The lambda parameter is named vault_id_ so it does not shadow the function's vault_id
      // argument.
      id, vault_id_, payload, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Relation_item(
      id,
      vault_id_,
      payload,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows with is_deleted = 0 across every vault, and the SQL has no ORDER BY, so row order
   * is unspecified.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    vault_id: String,
    payload: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(98534940, arrayOf("relation_item"), driver, "RelationItem.sq",
      "selectAll",
      "SELECT relation_item.id, relation_item.vault_id, relation_item.payload, relation_item.created_at, relation_item.updated_at, relation_item.is_deleted, relation_item.deleted_at, relation_item.synced_at FROM relation_item WHERE is_deleted = 0"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectAll(): Query<Relation_item> = selectAll { id, vault_id, payload, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Relation_item(
      id,
      vault_id,
      payload,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Has no is_deleted filter, unlike selectByVault and selectAll, so a soft-deleted row is still
   * returned.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    vault_id: String,
    payload: String,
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
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Relation_item> = selectByIdAnyState(id) { id_,
      vault_id, payload, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Relation_item(
      id_,
      vault_id,
      payload,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row counts as dirty when synced_at is NULL or older than updated_at. With updated_at 200 and
   * synced_at 150 it is selected, and with synced_at 200 it is not. Soft-deleted rows are included
   * because is_deleted is not filtered.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    vault_id: String,
    payload: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(205487501, arrayOf("relation_item"), driver, "RelationItem.sq",
      "selectDirty",
      "SELECT relation_item.id, relation_item.vault_id, relation_item.payload, relation_item.created_at, relation_item.updated_at, relation_item.is_deleted, relation_item.deleted_at, relation_item.synced_at FROM relation_item WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectDirty(): Query<Relation_item> = selectDirty { id, vault_id, payload, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Relation_item(
      id,
      vault_id,
      payload,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Only five columns are written, so is_deleted, deleted_at and synced_at take whatever defaults
   * the table defines.
   */
  public fun insert(
    id: String,
    vault_id: String,
    payload: String,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-2091137278, """
        |INSERT INTO relation_item(id, vault_id, payload, created_at, updated_at) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, vault_id)
          bindString(2, payload)
          bindLong(3, created_at)
          bindLong(4, updated_at)
        }
    // Without this notification, listeners on relation_item would not re-run, and live queries
    // would keep showing the old rows.
    notifyQueries(-2091137278) { emit ->
      emit("relation_item")
    }
  }

  /**
   * The caller supplies updated_at. Any value above the row's synced_at makes the row show up in
   * selectDirty.
   */
  public fun updatePayload(
    payload: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-477117412, """
        |UPDATE relation_item SET payload = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, payload)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-477117412) { emit ->
      emit("relation_item")
    }
  }

  /**
   * The row is kept and only flagged, so selectByIdAnyState and selectDirty still see it. Raising
   * updated_at is what marks the deletion as unsynced.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-179448258, """
        |UPDATE relation_item SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          // bindLong accepts null here, so a null deleted_at stores SQL NULL.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-179448258) { emit ->
      emit("relation_item")
    }
  }

  /**
   * synced_at is left unchanged. Setting updated_at to 300 over a synced_at of 200 leaves the row
   * dirty unless markSynced is called afterwards with updated_at 300.
   */
  public fun updateFromRemote(
    vault_id: String,
    payload: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-641761470, """
        |UPDATE relation_item SET vault_id = ?, payload = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, vault_id)
          bindString(1, payload)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-641761470) { emit ->
      emit("relation_item")
    }
  }

  /**
   * Sets is_deleted to 0, clears deleted_at and takes a new updated_at, so the restored row
   * reappears in selectAll and selectByVault and counts as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-1260365979, """
        |UPDATE relation_item SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1260365979) { emit ->
      emit("relation_item")
    }
  }

  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at guard skips rows edited after the synced snapshot. If a row was sent at
    // updated_at 200 and then edited to 250, markSynced(…, updated_at = 200) matches no row, so
    // the row stays dirty.
    driver.execute(1023445360, """UPDATE relation_item SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // This notification fires even when the guard matched no row.
    notifyQueries(1023445360) { emit ->
      emit("relation_item")
    }
  }

  /**
   * Keeps vault_id so every re-execution binds it again. Add and remove listener calls register
   * against the table name, so any write that emits "relation_item" re-runs this query.
   */
  private inner class SelectByVaultQuery<out T : Any>(
    public val vault_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("relation_item", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("relation_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1438373098, """
    |SELECT relation_item.id, relation_item.vault_id, relation_item.payload, relation_item.created_at, relation_item.updated_at, relation_item.is_deleted, relation_item.deleted_at, relation_item.synced_at FROM relation_item WHERE vault_id = ? AND is_deleted = 0 ORDER BY created_at, id
    """.trimMargin(), mapper, 1) {
      bindString(0, vault_id)
    }

    override fun toString(): String = "RelationItem.sq:selectByVault"
  }

  /**
   * Same listener wiring as SelectByVaultQuery. The id is bound again on each execution, and the
   * query returns matching rows whatever their is_deleted value.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("relation_item", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("relation_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1486571996, """
    |SELECT relation_item.id, relation_item.vault_id, relation_item.payload, relation_item.created_at, relation_item.updated_at, relation_item.is_deleted, relation_item.deleted_at, relation_item.synced_at FROM relation_item WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "RelationItem.sq:selectByIdAnyState"
  }
}
