/*
 * Gives typed read and write access to the mind_map_node_note table, whose rows link a node to a
 * note and carry an order index, timestamps, a soft-delete flag and a sync marker. Each select has
 * two forms: a generic one that reads the nine columns from the cursor into a caller's mapper, and
 * a plain one that passes the Mind_map_node_note constructor as that mapper. Selects that take a
 * parameter use private inner Query classes, which bind the argument when they run and register
 * listeners on the tables they read. Each write runs one statement through the shared driver and
 * then notifies "mind_map_node_note", so subscribed queries re-run. softDelete, restore and the
 * updated_at/synced_at pair decide which rows selectDirty reports.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl provides transaction support and notifyQueries; every query and write here uses
 * the one driver given to the constructor.
 */
public class MindMapNodeNoteQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by node_id and then by order_index within a
   * node. Columns 0 to 6 are unwrapped with !!, so a NULL in any of them throws
   * NullPointerException during mapping; deleted_at and synced_at are passed on as nullable. The
   * query listens to "mind_map_node_note" only.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-644640603, arrayOf("mind_map_node_note"), driver, "MindMapNodeNote.sq",
      "selectAll",
      "SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE is_deleted = 0 ORDER BY node_id, order_index") { cursor ->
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
   * Runs the same query as the generic overload; the mapper builds a Mind_map_node_note from the
   * nine columns in cursor order.
   */
  public fun selectAll(): Query<Mind_map_node_note> = selectAll { id, node_id, note_id, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Delegates to SelectByIdQuery, which binds id at execution and skips soft-deleted rows, so a
   * deleted or unknown id gives no rows. selectByIdAnyState also sees deleted rows.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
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
   * The lambda parameter is named id_ because id is already the function parameter; for any
   * returned row the two hold the same value.
   */
  public fun selectById(id: String): Query<Mind_map_node_note> = selectById(id) { id_, node_id,
      note_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id_,
      node_id,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the active links of one node, ordered by order_index and then created_at, so two links
   * with the same order_index come out oldest first.
   */
  public fun <T : Any> selectByNode(node_id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByNodeQuery(node_id) { cursor ->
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
   * node_id_ keeps the lambda parameter from shadowing the node_id argument.
   */
  public fun selectByNode(node_id: String): Query<Mind_map_node_note> = selectByNode(node_id) { id,
      node_id_, note_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id_,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectByNode, this also returns soft-deleted links and has no ORDER BY, so rows come
   * back in whatever order the database yields.
   */
  public fun <T : Any> selectByNodeAnyState(node_id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByNodeAnyStateQuery(node_id) { cursor ->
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

  public fun selectByNodeAnyState(node_id: String): Query<Mind_map_node_note> =
      selectByNodeAnyState(node_id) { id, node_id_, note_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id_,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the active links that point at one note, across all nodes; no ORDER BY is given, so
   * the order is not fixed.
   */
  public fun <T : Any> selectByNote(note_id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByNoteQuery(note_id) { cursor ->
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

  public fun selectByNote(note_id: String): Query<Mind_map_node_note> = selectByNote(note_id) { id,
      node_id, note_id_, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id,
      note_id_,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Filters by the map of each link's node, not by a column of this table, by joining through
   * mind_map_node; see SelectByMapQuery.
   */
  public fun <T : Any> selectByMap(map_id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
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
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun selectByMap(map_id: String): Query<Mind_map_node_note> = selectByMap(map_id) { id,
      node_id, note_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows that need syncing: synced_at is NULL or older than updated_at. Soft-deleted rows
   * are not filtered out, so a deletion is listed until it is marked synced. Example: updated_at
   * 200 and synced_at 150 is returned; synced_at 200 is not.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1021638186, arrayOf("mind_map_node_note"), driver, "MindMapNodeNote.sq",
      "selectDirty",
      "SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE synced_at IS NULL OR synced_at < updated_at") { cursor ->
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

  public fun selectDirty(): Query<Mind_map_node_note> = selectDirty { id, node_id, note_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id,
      node_id,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same as selectById but without the is_deleted filter, so soft-deleted rows are found too.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    node_id: String,
    note_id: String,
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

  public fun selectByIdAnyState(id: String): Query<Mind_map_node_note> = selectByIdAnyState(id) { id_,
      node_id, note_id, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map_node_note(
      id_,
      node_id,
      note_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not bound here, so their values come from the table
   * definition.
   */
  public fun insert(
    id: String,
    node_id: String,
    note_id: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The integer identifier passed to execute is the same one passed to notifyQueries just below.
    driver.execute(-603328231, """
        |INSERT INTO mind_map_node_note(id, node_id, note_id, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, node_id)
          bindString(2, note_id)
          bindLong(3, order_index)
          bindLong(4, created_at)
          bindLong(5, updated_at)
        }
    // Runs only after execute returns; if the statement throws, no listener is notified.
    notifyQueries(-603328231) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Rewrites node_id, note_id, order_index and updated_at. It does not check is_deleted, so a
   * soft-deleted row can be edited too. synced_at is left as it is, so once updated_at exceeds it
   * the row shows up in selectDirty.
   */
  public fun update(
    node_id: String,
    note_id: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Values are bound in placeholder order, and id comes last because it fills the WHERE clause.
    driver.execute(-258382039, """
        |UPDATE mind_map_node_note
        |SET node_id = ?, note_id = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 5) {
          bindString(0, node_id)
          bindString(1, note_id)
          bindLong(2, order_index)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(-258382039) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Flags the row rather than removing it. deleted_at may be null; binding null gives SQL NULL,
   * leaving is_deleted = 1 with no deletion time. Setting updated_at lets the deletion appear in
   * selectDirty once it exceeds synced_at.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1743053611, "UPDATE mind_map_node_note SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1743053611) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Reverses softDelete: clears is_deleted and deleted_at and sets updated_at, leaving synced_at
   * unchanged so the restore can become dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1912041518, "UPDATE mind_map_node_note SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1912041518) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Removes the row outright, so unlike softDelete the change can no longer be reported by
   * selectDirty.
   */
  public fun hardDelete(id: String) {
    driver.execute(-1923115818, "DELETE FROM mind_map_node_note WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1923115818) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Here updated_at is a guard, not a new value: the row is stamped only if its stored updated_at
   * is not greater than the one given. Example: a sync read the row at updated_at 100, then a
   * local edit raised it to 120. markSynced(synced_at, id, 100) matches nothing because 120 <= 100
   * is false, so the row stays dirty and the edit is still sent.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-540159993, "UPDATE mind_map_node_note SET synced_at = ? WHERE id = ? AND updated_at <= ?", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row.
    notifyQueries(-540159993) { emit ->
      emit("mind_map_node_note")
    }
  }

  /**
   * Stores the bound id; the row mapper goes to the Query superclass, which applies it to each
   * row.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name lets notifyQueries("mind_map_node_note") from any write in
     * this class reach this listener.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", listener = listener)
    }

    /**
     * The bind block runs on every execution, so a re-run after a notification uses the same
     * stored id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1491019086,
        """SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Returns a file:label string that identifies the query when it is printed.
     */
    override fun toString(): String = "MindMapNodeNote.sq:selectById"
  }

  /**
   * Holds the node_id that is bound each time the query runs.
   */
  private inner class SelectByNodeQuery<out T : Any>(
    public val node_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", listener = listener)
    }

    /**
     * created_at is the second sort key, which breaks ties between equal order_index values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1649572491,
        """SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE node_id = ? AND is_deleted = 0 ORDER BY order_index, created_at""",
        mapper, 1) {
      bindString(0, node_id)
    }

    override fun toString(): String = "MindMapNodeNote.sq:selectByNode"
  }

  /**
   * Holds the node_id for a query with no is_deleted filter.
   */
  private inner class SelectByNodeAnyStateQuery<out T : Any>(
    public val node_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", listener = listener)
    }

    /**
     * Matches on node_id alone, so active and soft-deleted links are both returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-537177446,
        """SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE node_id = ?""",
        mapper, 1) {
      bindString(0, node_id)
    }

    override fun toString(): String = "MindMapNodeNote.sq:selectByNodeAnyState"
  }

  /**
   * Holds the note_id that is bound each time the query runs.
   */
  private inner class SelectByNoteQuery<out T : Any>(
    public val note_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", listener = listener)
    }

    /**
     * Excludes soft-deleted links, but their nodes are not checked, unlike selectByMap.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1649571995,
        """SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE note_id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, note_id)
    }

    override fun toString(): String = "MindMapNodeNote.sq:selectByNote"
  }

  /**
   * Holds the map_id, which is compared against mind_map_node.map_id, not against a column of this
   * table.
   */
  private inner class SelectByMapQuery<out T : Any>(
    public val map_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables because the result depends on mind_map_node's map_id and
     * is_deleted; a notification for either table makes the query re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", "mind_map_node", listener = listener)
    }

    /**
     * Must remove from the same two tables that addListener registered on, or the listener stays
     * attached to one of them.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", "mind_map_node", listener = listener)
    }

    /**
     * A link is returned only if neither it nor its node is soft-deleted; a link whose node_id
     * matches no node row is dropped by the inner join. Rows are ordered by node and then by
     * order_index, as in selectAll.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1023044727,
        """
        |SELECT l.id, l.node_id, l.note_id, l.order_index, l.created_at, l.updated_at, l.is_deleted, l.deleted_at, l.synced_at FROM mind_map_node_note l
        |JOIN mind_map_node n ON n.id = l.node_id
        |WHERE n.map_id = ? AND l.is_deleted = 0 AND n.is_deleted = 0
        |ORDER BY l.node_id, l.order_index
        """.trimMargin(), mapper, 1) {
      // The one placeholder is the map_id in the WHERE clause.
      bindString(0, map_id)
    }

    override fun toString(): String = "MindMapNodeNote.sq:selectByMap"
  }

  /**
   * Holds the id for a lookup that ignores is_deleted.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("mind_map_node_note", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("mind_map_node_note", listener = listener)
    }

    /**
     * Without the is_deleted condition, this finds rows that selectById hides after softDelete.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(153094515,
        """SELECT mind_map_node_note.id, mind_map_node_note.node_id, mind_map_node_note.note_id, mind_map_node_note.order_index, mind_map_node_note.created_at, mind_map_node_note.updated_at, mind_map_node_note.is_deleted, mind_map_node_note.deleted_at, mind_map_node_note.synced_at FROM mind_map_node_note WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "MindMapNodeNote.sq:selectByIdAnyState"
  }
}
