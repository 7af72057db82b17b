/*
 * Wraps SQL statements on the wall_card table behind typed Kotlin calls on a SqlDriver. Reads come
 * as Query objects whose row lambda pulls the twelve columns by position and hands them to a
 * caller mapper, or builds a Wall_card by default. Every write runs one statement, then notifies
 * listeners on "wall_card", so any live Query from this class re-runs. Deletes are soft
 * (is_deleted, deleted_at), and sync state is tracked by comparing synced_at against updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WallCardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0. They are ordered pinned first, then newest created_at,
   * with id breaking ties: two unpinned cards both created at 500 come out in id order. The !!
   * calls throw if a NULL reaches id, kind, body, pinned, created_at, updated_at or is_deleted.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(868086065, arrayOf("wall_card"), driver, "WallCard.sq", "selectAll", "SELECT wall_card.id, wall_card.kind, wall_card.body, wall_card.author, wall_card.source, wall_card.tags, wall_card.pinned, wall_card.created_at, wall_card.updated_at, wall_card.is_deleted, wall_card.deleted_at, wall_card.synced_at FROM wall_card WHERE is_deleted = 0 ORDER BY pinned DESC, created_at DESC, id") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Same query as above, with each row mapped straight into a Wall_card in column order.
   */
  public fun selectAll(): Query<Wall_card> = selectAll { id, kind, body, author, source, tags,
      pinned, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Wall_card(
      id,
      kind,
      body,
      author,
      source,
      tags,
      pinned,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one live row by id and yields nothing if that row is soft-deleted. The id is bound
   * through SelectByIdQuery rather than a plain Query.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda's id parameter is named id_ to avoid shadowing the id argument.
   */
  public fun selectById(id: String): Query<Wall_card> = selectById(id) { id_, kind, body, author,
      source, tags, pinned, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Wall_card(
      id_,
      kind,
      body,
      author,
      source,
      tags,
      pinned,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row counts as dirty when it was never synced or was changed after its last sync. With
   * updated_at 200, synced_at 150 qualifies and synced_at 200 does not. There is no is_deleted
   * filter, so soft-deleted rows are returned too, and their deletion can be pushed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1009743714, arrayOf("wall_card"), driver, "WallCard.sq", "selectDirty", "SELECT wall_card.id, wall_card.kind, wall_card.body, wall_card.author, wall_card.source, wall_card.tags, wall_card.pinned, wall_card.created_at, wall_card.updated_at, wall_card.is_deleted, wall_card.deleted_at, wall_card.synced_at FROM wall_card WHERE synced_at IS NULL OR synced_at < updated_at") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * Maps dirty rows into Wall_card, in whatever order the database returns them.
   */
  public fun selectDirty(): Query<Wall_card> = selectDirty { id, kind, body, author, source, tags,
      pinned, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Wall_card(
      id,
      kind,
      body,
      author,
      source,
      tags,
      pinned,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectById, matches the id whatever its is_deleted value, so soft-deleted rows are
   * visible here.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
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
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Wall_card> = selectByIdAnyState(id) { id_, kind,
      body, author, source, tags, pinned, created_at, updated_at, is_deleted, deleted_at, synced_at
      ->
    Wall_card(
      id_,
      kind,
      body,
      author,
      source,
      tags,
      pinned,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Sets only the nine listed columns; is_deleted, deleted_at and synced_at are left to the table
   * definition.
   */
  public fun insert(
    id: String,
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indices start at 0 and follow the placeholder order, so reordering the column list
    // means reordering the binds.
    driver.execute(1525824525, """
        |INSERT INTO wall_card(id, kind, body, author, source, tags, pinned, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, kind)
          bindString(2, body)
          bindString(3, author)
          bindString(4, source)
          bindString(5, tags)
          bindLong(6, pinned)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    // Listeners of every Query here are registered on "wall_card", so this refreshes all of them.
    notifyQueries(1525824525) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Leaves pinned, is_deleted and synced_at untouched. Raising updated_at above synced_at makes
   * the row show up in selectDirty.
   */
  public fun updateContent(
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    updated_at: Long,
    id: String,
  ) {
    // id is the last placeholder, so it is bound at index 6 even though the parameter list puts it
    // last as well.
    driver.execute(1057222556, """UPDATE wall_card SET kind = ?, body = ?, author = ?, source = ?, tags = ?, updated_at = ? WHERE id = ?""", 7) {
          bindString(0, kind)
          bindString(1, body)
          bindString(2, author)
          bindString(3, source)
          bindString(4, tags)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(1057222556) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Changing only the pin still bumps updated_at, which moves the row back into selectDirty and
   * can reorder selectAll.
   */
  public fun updatePinned(
    pinned: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1400379307, """UPDATE wall_card SET pinned = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, pinned)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1400379307) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Writes content and pinned together with the given updated_at but leaves synced_at as it was.
   * If that updated_at is above the stored synced_at, the row stays dirty until markSynced runs.
   */
  public fun updateFromRemote(
    kind: String,
    body: String,
    author: String?,
    source: String?,
    tags: String?,
    pinned: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1722064243, """UPDATE wall_card SET kind = ?, body = ?, author = ?, source = ?, tags = ?, pinned = ?, updated_at = ? WHERE id = ?""", 8) {
          bindString(0, kind)
          bindString(1, body)
          bindString(2, author)
          bindString(3, source)
          bindString(4, tags)
          bindLong(5, pinned)
          bindLong(6, updated_at)
          bindString(7, id)
        }
    notifyQueries(-1722064243) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Hides the row from selectAll and selectById, but it stays reachable through selectByIdAnyState
   * and selectDirty. deleted_at may be bound as NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-2093167159, """UPDATE wall_card SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-2093167159) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Reverses softDelete by clearing both flags and bumping updated_at, so the restore is itself
   * seen as a change to sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-803699782, """UPDATE wall_card SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-803699782) { emit ->
      emit("wall_card")
    }
  }

  /**
   * The updated_at argument should be the value of the row that was pushed. If the row was edited
   * after that snapshot, it no longer matches and the row stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard skips late marks. For example, a snapshot pushed at 100 and then
    // edited to 120 is not marked by markSynced(…, id, 100).
    driver.execute(-890273541, "UPDATE wall_card SET synced_at = ? WHERE id = ? AND updated_at <= ?",
        3) {
      bindLong(0, synced_at)
      bindString(1, id)
      bindLong(2, updated_at)
    }
    // Notifies listeners even when the guard matched no row.
    notifyQueries(-890273541) { emit ->
      emit("wall_card")
    }
  }

  /**
   * Needed because the query binds an id. Listener registration and execution both go through the
   * shared driver under the "wall_card" key.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("wall_card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("wall_card", listener = listener)
    }

    /**
     * Runs on each execute of the query, binding the stored id at index 0. Also filters is_deleted
     * = 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1140905538, """
    |SELECT wall_card.id, wall_card.kind, wall_card.body, wall_card.author, wall_card.source, wall_card.tags, wall_card.pinned, wall_card.created_at, wall_card.updated_at, wall_card.is_deleted, wall_card.deleted_at, wall_card.synced_at FROM wall_card WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "WallCard.sq:selectById"
  }

  /**
   * Same shape as SelectByIdQuery. Its SQL has no is_deleted filter, so it finds deleted rows as
   * well.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("wall_card", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("wall_card", listener = listener)
    }

    /**
     * The only difference from SelectByIdQuery's SQL is the missing is_deleted condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1597274521, """
    |SELECT wall_card.id, wall_card.kind, wall_card.body, wall_card.author, wall_card.source, wall_card.tags, wall_card.pinned, wall_card.created_at, wall_card.updated_at, wall_card.is_deleted, wall_card.deleted_at, wall_card.synced_at FROM wall_card WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "WallCard.sq:selectByIdAnyState"
  }
}
