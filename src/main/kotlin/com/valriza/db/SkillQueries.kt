/*
 * Reads and writes rows of the skill table through a SqlDriver, using soft deletion and a sync
 * marker. Each read comes in two forms: one takes a mapper lambda that receives the sixteen
 * columns in SELECT order, and one builds a Skill from them. The reads are selectAll, selectById,
 * selectByIdAnyState and selectDirty. Every write runs one statement and then notifies listeners
 * on "skill", so any live Query built here re-runs. A sync pass can push the rows from selectDirty
 * and then call markSynced, whose updated_at guard keeps rows edited mid-sync dirty.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the transaction support and the notifyQueries call that each write
 * method uses.
 */
public class SkillQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by order_index with ties broken by name; for
   * example, two skills at order_index 0 named "Art" and "Bike" come back in that order. Columns
   * marked with !! throw NullPointerException if the cursor yields null, while intention,
   * deadline, tags, deleted_at and synced_at pass through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-323106030, arrayOf("skill"), driver, "Skill.sq", "selectAll",
      """SELECT skill.id, skill.name, skill.color, skill.icon, skill.intention, skill.target_hours, skill.deadline, skill.tags, skill.pinned, skill.archived, skill.order_index, skill.created_at, skill.updated_at, skill.is_deleted, skill.deleted_at, skill.synced_at FROM skill WHERE is_deleted = 0 ORDER BY order_index, name""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Passes the sixteen columns to the Skill constructor in the same order as the SELECT list.
   */
  public fun selectAll(): Query<Skill> = selectAll { id, name, color, icon, intention, target_hours,
      deadline, tags, pinned, archived, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Skill(
      id,
      name,
      color,
      icon,
      intention,
      target_hours,
      deadline,
      tags,
      pinned,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Delegates to SelectByIdQuery so the id is bound each time the query executes; a soft-deleted
   * or unknown id yields no row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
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
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow the id argument of this method.
   */
  public fun selectById(id: String): Query<Skill> = selectById(id) { id_, name, color, icon,
      intention, target_hours, deadline, tags, pinned, archived, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Skill(
      id_,
      name,
      color,
      icon,
      intention,
      target_hours,
      deadline,
      tags,
      pinned,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selects rows never synced (synced_at IS NULL) or changed since their last sync. With
   * updated_at 200, synced_at 150 is dirty and synced_at 200 is not. There is no is_deleted
   * filter, so soft-deleted rows are included and a deletion can be pushed like any other change.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1264558845, arrayOf("skill"), driver, "Skill.sq", "selectDirty",
      """SELECT skill.id, skill.name, skill.color, skill.icon, skill.intention, skill.target_hours, skill.deadline, skill.tags, skill.pinned, skill.archived, skill.order_index, skill.created_at, skill.updated_at, skill.is_deleted, skill.deleted_at, skill.synced_at FROM skill WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Same column-to-Skill mapping as the other Skill-returning reads, applied to the dirty rows.
   */
  public fun selectDirty(): Query<Skill> = selectDirty { id, name, color, icon, intention,
      target_hours, deadline, tags, pinned, archived, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Skill(
      id,
      name,
      color,
      icon,
      intention,
      target_hours,
      deadline,
      tags,
      pinned,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Like selectById but without the is_deleted filter, so a soft-deleted row is still returned.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Skill-returning form of selectByIdAnyState, which can return a row whose is_deleted is 1.
   */
  public fun selectByIdAnyState(id: String): Query<Skill> = selectByIdAnyState(id) { id_, name,
      color, icon, intention, target_hours, deadline, tags, pinned, archived, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Skill(
      id_,
      name,
      color,
      icon,
      intention,
      target_hours,
      deadline,
      tags,
      pinned,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Columns is_deleted, deleted_at and synced_at are not in the column list, so a new row gets
   * whatever the table declares for them.
   */
  public fun insert(
    id: String,
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 13 passed here is the number of placeholders; bind indexes below are zero-based and must
    // follow the column list order.
    driver.execute(-683764276,
        """
        |INSERT INTO skill(id, name, color, icon, intention, target_hours, deadline, tags, pinned, archived, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, color)
          bindString(3, icon)
          bindString(4, intention)
          bindLong(5, target_hours)
          bindString(6, deadline)
          bindString(7, tags)
          bindLong(8, pinned)
          bindLong(9, archived)
          bindLong(10, order_index)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Emitting "skill" tells every listener registered on that table to re-run, which covers all
    // four reads in this class.
    notifyQueries(-683764276) { emit ->
      emit("skill")
    }
  }

  /**
   * Overwrites every editable column of one row by id; created_at, is_deleted and synced_at are
   * left alone, so editing a soft-deleted row keeps it deleted. Raising updated_at above synced_at
   * makes the row show up in selectDirty.
   */
  public fun update(
    name: String,
    color: String,
    icon: String,
    intention: String?,
    target_hours: Long,
    deadline: String?,
    tags: String?,
    pinned: Long,
    archived: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // The 12 is the placeholder count; id is bound last at index 11 because it fills the WHERE
    // placeholder.
    driver.execute(-338818084,
        """
        |UPDATE skill SET name = ?, color = ?, icon = ?, intention = ?, target_hours = ?, deadline = ?, tags = ?, pinned = ?, archived = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, name)
          bindString(1, color)
          bindString(2, icon)
          bindString(3, intention)
          bindLong(4, target_hours)
          bindString(5, deadline)
          bindString(6, tags)
          bindLong(7, pinned)
          bindLong(8, archived)
          bindLong(9, order_index)
          bindLong(10, updated_at)
          bindString(11, id)
        }
    notifyQueries(-338818084) { emit ->
      emit("skill")
    }
  }

  /**
   * Keeps the row but sets is_deleted = 1, so selectAll and selectById stop returning it while
   * selectByIdAnyState and selectDirty still see it. The new updated_at marks it dirty for sync.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-365416440,
        """UPDATE skill SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-365416440) { emit ->
      emit("skill")
    }
  }

  /**
   * Changes only pinned and updated_at, so the bump also queues the row for sync.
   */
  public fun setPinned(
    pinned: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1886149351,
        """UPDATE skill SET pinned = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, pinned)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1886149351) { emit ->
      emit("skill")
    }
  }

  /**
   * Sets synced_at only if the row's updated_at is still at or below the value passed in. If a row
   * was read for sync at updated_at 100 and then edited to 120, a call with 100 matches no row,
   * and the edit stays dirty for the next pass.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(837477178, """UPDATE skill SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(837477178) { emit ->
      emit("skill")
    }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at; the new updated_at makes the
   * restore itself dirty for sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-581475877,
        """UPDATE skill SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-581475877) { emit ->
      emit("skill")
    }
  }

  /**
   * Keeps the id so that each execution binds it again. Listeners attach to the whole "skill"
   * table, so a write to any row, not just this id, notifies them.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill", listener = listener)
    }

    /**
     * Binds the single id parameter at index 0 and filters out soft-deleted rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1426311039,
        """SELECT skill.id, skill.name, skill.color, skill.icon, skill.intention, skill.target_hours, skill.deadline, skill.tags, skill.pinned, skill.archived, skill.order_index, skill.created_at, skill.updated_at, skill.is_deleted, skill.deleted_at, skill.synced_at FROM skill WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Skill.sq:selectById"
  }

  /**
   * Same as SelectByIdQuery except that its SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill", listener = listener)
    }

    /**
     * Binds the id at index 0; the WHERE clause matches on id alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1944307290,
        """SELECT skill.id, skill.name, skill.color, skill.icon, skill.intention, skill.target_hours, skill.deadline, skill.tags, skill.pinned, skill.archived, skill.order_index, skill.created_at, skill.updated_at, skill.is_deleted, skill.deleted_at, skill.synced_at FROM skill WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Returns the label of the query this class runs.
     */
    override fun toString(): String = "Skill.sq:selectByIdAnyState"
  }
}
