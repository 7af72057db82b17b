/*
 * Gives typed SQLDelight access to the mind_map table. Read methods build Query objects that run a
 * fixed SELECT and turn each cursor row into a caller's mapper result or a Mind_map. Write methods
 * run one statement, then notify listeners on "mind_map" so live queries re-execute. The
 * is_deleted flag hides rows from selectAll, selectById, selectBySkill and selectByObjective,
 * while selectDirty and selectByIdAnyState ignore it. Every write except hardDelete and markSynced
 * sets updated_at, which is what makes selectDirty return a row until markSynced stamps it.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every query and statement here runs on the one driver handed to TransacterImpl, which also
 * supplies notifyQueries.
 */
public class MindMapQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the SELECT order, so reordering the column list breaks every
   * mapper. The !! columns must never hold NULL, or reading that row throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-675724455, arrayOf("mind_map"), driver,
      "MindMap.sq", "selectAll",
      "SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE is_deleted = 0 ORDER BY updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Returns only rows with is_deleted = 0, most recently updated first.
   */
  public fun selectAll(): Query<Mind_map> = selectAll { id, title, color, skill_id, objective_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map(
      id,
      title,
      color,
      skill_id,
      objective_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches the id and also requires is_deleted = 0, so a soft-deleted map yields no row here even
   * though selectByIdAnyState still finds it.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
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
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda names its first value id_ because the function's own id parameter already uses that
   * name.
   */
  public fun selectById(id: String): Query<Mind_map> = selectById(id) { id_, title, color,
      skill_id, objective_id, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Mind_map(
      id_,
      title,
      color,
      skill_id,
      objective_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A null skill_id matches maps with no skill, because SelectBySkillQuery switches to IS NULL. It
   * does not return every map.
   */
  public fun <T : Any> selectBySkill(skill_id: String?, mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySkillQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectBySkill(skill_id: String?): Query<Mind_map> = selectBySkill(skill_id) { id, title,
      color, skill_id_, objective_id, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Mind_map(
      id,
      title,
      color,
      skill_id_,
      objective_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Follows the same null rule as selectBySkill, using objective_id: a null argument finds maps
   * with no objective.
   */
  public fun <T : Any> selectByObjective(objective_id: String?, mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByObjectiveQuery(objective_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByObjective(objective_id: String?): Query<Mind_map> = selectByObjective(objective_id)
      { id, title, color, skill_id, objective_id_, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Mind_map(
      id,
      title,
      color,
      skill_id,
      objective_id_,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Finds rows never synced or edited since their last sync. With synced_at 100 and updated_at 150
   * the row is returned; with synced_at 150 it is not. Soft-deleted rows are included, so
   * deletions are reported too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-828448886, arrayOf("mind_map"), driver, "MindMap.sq", "selectDirty",
      "SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<Mind_map> = selectDirty { id, title, color, skill_id, objective_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Mind_map(
      id,
      title,
      color,
      skill_id,
      objective_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up by id with no is_deleted filter, so soft-deleted maps are also returned, for example
   * before restore.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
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
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Mind_map> = selectByIdAnyState(id) { id_, title,
      color, skill_id, objective_id, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Mind_map(
      id_,
      title,
      color,
      skill_id,
      objective_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Sets only eight columns. is_deleted, deleted_at and synced_at take whatever defaults the table
   * defines.
   */
  public fun insert(
    id: String,
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // trimMargin removes the leading "|" from each line before execution. The 8 must equal the
    // number of ? placeholders.
    driver.execute(2025609957,
        """
        |INSERT INTO mind_map(id, title, color, skill_id, objective_id, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indexes are zero-based and follow the placeholder order in the SQL, not the
          // parameter order of the function.
          bindString(0, id)
          bindString(1, title)
          bindString(2, color)
          bindString(3, skill_id)
          bindString(4, objective_id)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Reusing the statement's identifier, notifyQueries tells listeners on "mind_map" to re-run
    // their queries.
    notifyQueries(2025609957) { emit -> emit("mind_map") }
  }

  /**
   * Overwrites all editable fields at once, with id bound last to match the WHERE clause.
   * is_deleted is not checked, so soft-deleted rows are updated as well.
   */
  public fun update(
    title: String,
    color: String?,
    skill_id: String?,
    objective_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1924411147,
        """
        |UPDATE mind_map
        |SET title = ?, color = ?, skill_id = ?, objective_id = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, title)
          bindString(1, color)
          bindString(2, skill_id)
          bindString(3, objective_id)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(-1924411147) { emit -> emit("mind_map") }
  }

  /**
   * Changes only the title but also sets updated_at, so the row becomes dirty again.
   */
  public fun setTitle(
    title: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1854283842,
        """UPDATE mind_map SET title = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, title)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1854283842) { emit -> emit("mind_map") }
  }

  /**
   * Passing null for color stores NULL in the column.
   */
  public fun setColor(
    color: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1838755149,
        """UPDATE mind_map SET color = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, color)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1838755149) { emit -> emit("mind_map") }
  }

  /**
   * Sets skill_id and objective_id together. Passing null for one of them clears that link while
   * the other is set.
   */
  public fun setAttachments(
    skill_id: String?,
    objective_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1507446246,
        """UPDATE mind_map SET skill_id = ?, objective_id = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, skill_id)
          bindString(1, objective_id)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-1507446246) { emit -> emit("mind_map") }
  }

  /**
   * Keeps the row but sets is_deleted = 1, so the filtered selects drop it. Setting updated_at
   * lets selectDirty report the deletion.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1588314273,
        """UPDATE mind_map SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1588314273) { emit -> emit("mind_map") }
  }

  /**
   * Undoes softDelete by clearing the flag and deleted_at. updated_at also changes, so the restore
   * is reported by selectDirty as well.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1804746722,
        """UPDATE mind_map SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2)
        {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1804746722) { emit -> emit("mind_map") }
  }

  /**
   * Removes the row outright. Afterwards selectDirty can no longer report it.
   */
  public fun hardDelete(id: String) {
    driver.execute(1408252066, """DELETE FROM mind_map WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1408252066) { emit -> emit("mind_map") }
  }

  /**
   * Takes the updated_at the caller saw when it read the row. If the row was read at 150 and
   * edited to 200 during the sync, 200 <= 150 fails and synced_at stays unchanged, so the row
   * remains dirty. If it is still 150, synced_at is written, and a value of 150 or more makes the
   * row clean.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-1503759405,
        """UPDATE mind_map SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row.
    notifyQueries(-1503759405) { emit -> emit("mind_map") }
  }

  /**
   * An inner class, so it can reach the outer driver. It stores id so that every execution,
   * including re-runs after a notification, binds the same value.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the "mind_map" table name is what lets the notifyQueries calls in the write
     * methods reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("mind_map", listener = listener)
    }

    /**
     * Must be given the same listener that was added, or it stays registered with the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("mind_map", listener = listener)
    }

    /**
     * Runs with a fixed identifier and one bound parameter, handing the cursor to the mapper the
     * base Query builds from the row mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(527419674,
        """SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "MindMap.sq:selectById"
  }

  /**
   * Holds the skill_id used to choose the comparison and to bind the value each time the query
   * runs.
   */
  private inner class SelectBySkillQuery<out T : Any>(
    public val skill_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mind_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mind_map", listener = listener)
    }

    /**
     * The SQL text depends on skill_id: a null value uses "skill_id IS ?" because "= NULL" never
     * matches. Because the text varies, null is passed instead of a fixed identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE skill_id ${ if (skill_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY updated_at DESC""",
        mapper, 1) {
      // Binding null with IS produces skill_id IS NULL. A non-null value is compared with =.
      bindString(0, skill_id)
    }

    override fun toString(): String = "MindMap.sq:selectBySkill"
  }

  /**
   * Mirrors SelectBySkillQuery but filters on objective_id.
   */
  private inner class SelectByObjectiveQuery<out T : Any>(
    public val objective_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mind_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mind_map", listener = listener)
    }

    /**
     * Uses the same IS-versus-= switch and null identifier as the skill query, for the same
     * reason.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE objective_id ${ if (objective_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY updated_at DESC""",
        mapper, 1) {
      bindString(0, objective_id)
    }

    override fun toString(): String = "MindMap.sq:selectByObjective"
  }

  /**
   * Differs from SelectByIdQuery only in leaving out the is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("mind_map", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("mind_map", listener = listener)
    }

    /**
     * WHERE id = ? alone, so a row is returned whatever its is_deleted value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-119135937,
        """SELECT mind_map.id, mind_map.title, mind_map.color, mind_map.skill_id, mind_map.objective_id, mind_map.order_index, mind_map.created_at, mind_map.updated_at, mind_map.is_deleted, mind_map.deleted_at, mind_map.synced_at FROM mind_map WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * This label, like the other toString overrides, names the source file and query.
     */
    override fun toString(): String = "MindMap.sq:selectByIdAnyState"
  }
}
