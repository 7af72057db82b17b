/*
 * Reads and writes rows of the mind_map_node table through a SQLDelight SqlDriver. Each read
 * builds a lazy Query whose cursor columns 0 to 12 are handed, in the fixed SELECT order, to a
 * caller mapper; the one-argument overloads pass a mapper that builds Mind_map_node. Parameterised
 * reads run through private inner Query classes that bind their argument on every execution and
 * listen on the mind_map_node table. Each write executes one statement and then calls
 * notifyQueries for that table, so live Query listeners re-run. Rows carry a soft-delete flag that
 * most reads filter out, plus updated_at and synced_at, which drive the sync methods selectDirty
 * and markSynced.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies the driver field and notifyQueries used below, and lets callers group
 * several of these writes in one transaction.
 */
public class MindMapNodeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every node that is not soft-deleted, across all maps, sorted by map and then by
   * position within the map. The mapper reads cursor positions 0 to 12 in the same order as the
   * SELECT list, so changing that list means renumbering every getString and getLong. getString
   * and getLong return null for SQL NULL, so the !! on required columns throws if such a column
   * holds NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-26953865, arrayOf("mind_map_node"), driver, "MindMapNode.sq",
      "selectAll",
      "SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE is_deleted = 0 ORDER BY map_id, order_index"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Same query as the generic overload, with each row packed into a Mind_map_node in column order.
   */
  public fun selectAll(): Query<Mind_map_node> = selectAll { id, map_id, parent_id, text, color,
      source_kind, source_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at
    ->
    Mind_map_node(
      id,
      map_id,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Yields at most the one row with this id, and yields none if the row is missing or has
   * is_deleted = 1; use selectByIdAnyState to see deleted rows.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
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
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The lambda parameter is named id_ so that it does not shadow the id argument used to build the
   * query.
   */
  public fun selectById(id: String): Query<Mind_map_node> = selectById(id) { id_, map_id,
      parent_id, text, color, source_kind, source_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id_,
      map_id,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Lists the live nodes of one map, sorted by order_index, with ties broken by created_at. For
   * example, two nodes that both have order_index 2, created at 100 and at 150, come out in that
   * order.
   */
  public fun <T : Any> selectByMap(map_id: String, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByMapQuery(map_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * map_id_ avoids shadowing the map_id argument bound into the query.
   */
  public fun selectByMap(map_id: String): Query<Mind_map_node> = selectByMap(map_id) { id, map_id_,
      parent_id, text, color, source_kind, source_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id,
      map_id_,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Lists every node of one map, soft-deleted ones included, with no ORDER BY, so the row order is
   * whatever the database returns.
   */
  public fun <T : Any> selectByMapAnyState(map_id: String, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByMapAnyStateQuery(map_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Row-to-Mind_map_node wrapper for the any-state map query.
   */
  public fun selectByMapAnyState(map_id: String): Query<Mind_map_node> =
      selectByMapAnyState(map_id) { id, map_id_, parent_id, text, color, source_kind, source_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id,
      map_id_,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A null parent_id selects parentless nodes, and it does not filter by map, so the result holds
   * the root nodes of every map; a non-null parent_id selects that node's live children in
   * order_index, created_at order.
   */
  public fun <T : Any> selectChildren(parent_id: String?, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectChildrenQuery(parent_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * parent_id_ keeps the query argument parent_id visible inside the lambda.
   */
  public fun selectChildren(parent_id: String?): Query<Mind_map_node> = selectChildren(parent_id) {
      id, map_id, parent_id_, text, color, source_kind, source_id, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id,
      map_id,
      parent_id_,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Lists the live parentless nodes of one map sorted only by created_at, so order_index has no
   * effect on root order here.
   */
  public fun <T : Any> selectRoots(map_id: String, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectRootsQuery(map_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Wrapper that turns each root row into a Mind_map_node.
   */
  public fun selectRoots(map_id: String): Query<Mind_map_node> = selectRoots(map_id) { id, map_id_,
      parent_id, text, color, source_kind, source_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id,
      map_id_,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * COUNT(*) always returns exactly one row, so getLong(0) yields 0 for a map with no live nodes
   * rather than an empty result.
   */
  public fun countByMap(map_id: String): Query<Long> = CountByMapQuery(map_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Finds rows that need to be sent, meaning those never synced (synced_at NULL) and those changed
   * since their last sync. With updated_at 500 and synced_at 400 a row is dirty; with synced_at
   * 500 it is not. is_deleted is not filtered, so soft-deleted rows are returned too and their
   * deletion can be sent.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-130169816, arrayOf("mind_map_node"), driver, "MindMapNode.sq",
      "selectDirty",
      "SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Default mapper for selectDirty, giving Mind_map_node rows.
   */
  public fun selectDirty(): Query<Mind_map_node> = selectDirty { id, map_id, parent_id, text, color,
      source_kind, source_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at
    ->
    Mind_map_node(
      id,
      map_id,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks a row up by id whatever its is_deleted value, which restore and sync code need because
   * selectById hides deleted rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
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
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * Default overload returning the row as Mind_map_node.
   */
  public fun selectByIdAnyState(id: String): Query<Mind_map_node> = selectByIdAnyState(id) { id_,
      map_id, parent_id, text, color, source_kind, source_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Mind_map_node(
      id_,
      map_id,
      parent_id,
      text,
      color,
      source_kind,
      source_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Creates a live node. is_deleted, deleted_at and synced_at are not in the column list, so they
   * take whatever defaults the table declares. The statement has no conflict clause, so an id
   * already present fails if the table enforces uniqueness on id.
   */
  public fun insert(
    id: String,
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The third argument, 10, is the placeholder count and must equal the number of ? marks and
    // bind calls.
    driver.execute(-1305703545, """
        |INSERT INTO mind_map_node(id, map_id, parent_id, text, color, source_kind, source_id, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Binder indices are zero-based and follow the placeholder order of the column list.
          bindString(0, id)
          bindString(1, map_id)
          // bindString accepts null, which stores SQL NULL and makes the node a root.
          bindString(2, parent_id)
          bindString(3, text)
          bindString(4, color)
          bindString(5, source_kind)
          bindString(6, source_id)
          bindLong(7, order_index)
          bindLong(8, created_at)
          bindLong(9, updated_at)
        }
    // Notifies every Query registered on mind_map_node so observers see the new node.
    notifyQueries(-1305703545) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Rewrites all editable columns of one node, while leaving created_at, is_deleted, deleted_at
   * and synced_at as they were. Raising updated_at above synced_at makes the row show up in
   * selectDirty.
   */
  public fun update(
    map_id: String,
    parent_id: String?,
    text: String,
    color: String?,
    source_kind: String?,
    source_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Nine placeholders: eight SET values and the WHERE id.
    driver.execute(-960757353, """
        |UPDATE mind_map_node
        |SET map_id = ?, parent_id = ?, text = ?, color = ?, source_kind = ?, source_id = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, map_id)
          bindString(1, parent_id)
          bindString(2, text)
          bindString(3, color)
          bindString(4, source_kind)
          bindString(5, source_id)
          bindLong(6, order_index)
          bindLong(7, updated_at)
          // id is bound last, at index 8, because its placeholder comes after the SET list.
          bindString(8, id)
        }
    // Notification is sent even if no row had this id.
    notifyQueries(-960757353) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Changes only the label and its timestamp; the node keeps its map, parent and position.
   */
  public fun setText(
    text: String,
    updated_at: Long,
    id: String,
  ) {
    // Three placeholders, bound in the order text, updated_at, id.
    driver.execute(-1794259551, """UPDATE mind_map_node SET text = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, text)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    // Re-runs observers of mind_map_node after the edit.
    notifyQueries(-1794259551) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Passing null for color stores SQL NULL and clears the colour.
   */
  public fun setColor(
    color: String?,
    updated_at: Long,
    id: String,
  ) {
    // Placeholders are bound in the order color, updated_at, id.
    driver.execute(197115247, """UPDATE mind_map_node SET color = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, color)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    // Observers of the table are told to reload.
    notifyQueries(197115247) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Reparents and repositions a node in one statement, while map_id stays unchanged. A null
   * parent_id turns the node into a root. Sibling order_index values are not adjusted, so the
   * caller has to renumber siblings if it needs gapless positions.
   */
  public fun move(
    parent_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Four placeholders: parent_id, order_index, updated_at, then the WHERE id.
    driver.execute(1866915871, """UPDATE mind_map_node SET parent_id = ?, order_index = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, parent_id)
          bindLong(1, order_index)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    // Observers such as selectChildren queries for the old and new parent both re-run, since every
    // table listener is notified.
    notifyQueries(1866915871) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Sets one node's position only; other siblings keep their indices, so equal values fall back to
   * created_at order in selectByMap and selectChildren.
   */
  public fun setOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Placeholders are bound in the order order_index, updated_at, id.
    driver.execute(208278874, """UPDATE mind_map_node SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    // Table-wide notification after the reorder.
    notifyQueries(208278874) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Hides one node from the live queries by setting is_deleted = 1. Its children are not touched
   * and keep is_deleted = 0. deleted_at is nullable, so the caller may leave it NULL. Bumping
   * updated_at makes the deletion appear in selectDirty.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Placeholders are bound in the order deleted_at, updated_at, id.
    driver.execute(225366083, """UPDATE mind_map_node SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    // Live queries re-run so that the node drops out of them.
    notifyQueries(225366083) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Reverses softDelete by clearing the flag and deleted_at, and bumps updated_at so the restore
   * is synced too.
   */
  public fun restore(updated_at: Long, id: String) {
    // Two placeholders: updated_at, then id.
    driver.execute(1613243264, """UPDATE mind_map_node SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    // Observers re-run so that the restored node reappears.
    notifyQueries(1613243264) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Removes the row entirely. selectDirty can no longer return it afterwards, so a removal that
   * has not been synced is never reported.
   */
  public fun hardDelete(id: String) {
    // One placeholder, the id.
    driver.execute(45303876, """DELETE FROM mind_map_node WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Notifies table listeners after the delete.
    notifyQueries(45303876) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Records a successful sync, but only if the row has not changed since the snapshot that was
   * sent. The updated_at argument is the value that was uploaded. If the row was edited meanwhile,
   * for example from 500 to 600, the guard 600 <= 500 fails, nothing is written, and the row stays
   * dirty. updated_at itself is not changed here, so marking a row does not make it dirty again.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Note the binding order: synced_at, then id, then the updated_at guard, which matches the
    // order of the placeholders.
    driver.execute(1428259701, """UPDATE mind_map_node SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row.
    notifyQueries(1428259701) { emit ->
      emit("mind_map_node")
    }
  }

  /**
   * Query for selectById. It holds the id, registers its listeners on the mind_map_node table, and
   * binds the id again each time it runs.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name lets notifyQueries calls from the write methods above reach
     * this query's listeners.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    /**
     * Runs on every execution of the query, so results always reflect the current table contents;
     * the mapper passed in comes from the Query base class.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-835528516,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives a readable label for logs and debugging instead of the default object string.
     */
    override fun toString(): String = "MindMapNode.sq:selectById"
  }

  /**
   * Query for selectByMap, holding the map_id it filters on.
   */
  private inner class SelectByMapQuery<out T : Any>(
    public val map_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    /**
     * Excludes soft-deleted rows and orders by order_index, then created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-131576357,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE map_id = ? AND is_deleted = 0 ORDER BY order_index, created_at""",
        mapper, 1) {
      bindString(0, map_id)
    }

    override fun toString(): String = "MindMapNode.sq:selectByMap"
  }

  /**
   * Query for selectByMapAnyState; it has the same shape as SelectByMapQuery but no is_deleted
   * filter and no ordering.
   */
  private inner class SelectByMapAnyStateQuery<out T : Any>(
    public val map_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1435347712,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE map_id = ?""",
        mapper, 1) {
      bindString(0, map_id)
    }

    override fun toString(): String = "MindMapNode.sq:selectByMapAnyState"
  }

  /**
   * Query for selectChildren, whose SQL text depends on whether parent_id is null.
   */
  private inner class SelectChildrenQuery<out T : Any>(
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    /**
     * A null identifier is passed because the statement text changes with parent_id, so one cached
     * statement cannot serve both forms. In SQL, "= NULL" never matches, hence the switch to "IS
     * ?" with a NULL binding for roots.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY order_index, created_at""",
        mapper, 1) {
      // bindString binds NULL when parent_id is null, which pairs with the IS comparison above.
      bindString(0, parent_id)
    }

    override fun toString(): String = "MindMapNode.sq:selectChildren"
  }

  /**
   * Query for selectRoots, restricted to one map and to rows with no parent.
   */
  private inner class SelectRootsQuery<out T : Any>(
    public val map_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-117064665,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE map_id = ? AND parent_id IS NULL AND is_deleted = 0 ORDER BY created_at""",
        mapper, 1) {
      bindString(0, map_id)
    }

    override fun toString(): String = "MindMapNode.sq:selectRoots"
  }

  /**
   * Query for countByMap; its mapper reads the single COUNT column.
   */
  private inner class CountByMapQuery<out T : Any>(
    public val map_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    /**
     * The count uses the same is_deleted = 0 filter as selectByMap, so it matches the number of
     * rows that query returns for the same map.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-240849020,
        """SELECT COUNT(*) FROM mind_map_node WHERE map_id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, map_id)
    }

    override fun toString(): String = "MindMapNode.sq:countByMap"
  }

  /**
   * Query for selectByIdAnyState, which filters on id alone and so also returns soft-deleted rows.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node", listener = listener)
    }

    /**
     * There is no is_deleted condition here, which is the only difference from SelectByIdQuery's
     * statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(175664865,
        """SELECT mind_map_node.id, mind_map_node.map_id, mind_map_node.parent_id, mind_map_node.text, mind_map_node.color, mind_map_node.source_kind, mind_map_node.source_id, mind_map_node.order_index, mind_map_node.created_at, mind_map_node.updated_at, mind_map_node.is_deleted, mind_map_node.deleted_at, mind_map_node.synced_at FROM mind_map_node WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "MindMapNode.sq:selectByIdAnyState"
  }
}
