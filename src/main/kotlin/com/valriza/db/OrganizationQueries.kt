/*
 * Reads and writes rows of the organization table through a SQLDelight driver, covering listing,
 * single-row lookup, change tracking for sync, and soft or hard deletion. Each read comes in two
 * forms: a generic one that maps cursor columns by position into a caller-supplied lambda, and a
 * shorthand that builds an Organization from that lambda. Each write executes one statement and
 * then notifies listeners registered on the affected table names, so live Query objects over those
 * tables re-run. Sync tracking relies on updated_at and synced_at: writes bump updated_at,
 * selectDirty finds rows whose updated_at is newer than synced_at, and markSynced records a sync.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these
 * statements into one transaction on the same driver.
 */
public class OrganizationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows not soft-deleted, sorted by order_index with name as the tie-break. Cursor
   * indexes follow the SELECT column order, and columns read with !! throw if the stored value is
   * null, so the SQL, the indexes and the lambda must change together.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    description: String?,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1586328936, arrayOf("organization"), driver, "Organization.sq",
      "selectAll",
      "SELECT organization.id, organization.name, organization.description, organization.color, organization.icon, organization.order_index, organization.created_at, organization.updated_at, organization.is_deleted, organization.deleted_at, organization.synced_at FROM organization WHERE is_deleted = 0 ORDER BY order_index, name") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Passes the eleven values positionally, so their order must match the Organization constructor.
   */
  public fun selectAll(): Query<Organization> = selectAll { id, name, description, color, icon,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Organization(
      id,
      name,
      description,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Yields nothing for an id whose row is soft-deleted; use selectByIdAnyState to see such rows.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    color: String,
    icon: String,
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
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow the outer id argument.
   */
  public fun selectById(id: String): Query<Organization> = selectById(id) { id_, name, description,
      color, icon, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Organization(
      id_,
      name,
      description,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty if it was never synced or was changed after its last sync, e.g. updated_at 200
   * with synced_at 150 is returned, while synced_at 200 is not. Soft-deleted rows are not filtered
   * out here.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    description: String?,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(253973257, arrayOf("organization"), driver, "Organization.sq",
      "selectDirty",
      "SELECT organization.id, organization.name, organization.description, organization.color, organization.icon, organization.order_index, organization.created_at, organization.updated_at, organization.is_deleted, organization.deleted_at, organization.synced_at FROM organization WHERE synced_at IS NULL OR synced_at < updated_at") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<Organization> = selectDirty { id, name, description, color, icon,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Organization(
      id,
      name,
      description,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up an organization row regardless of `is_deleted`.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    color: String,
    icon: String,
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
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Looks up an organization row regardless of `is_deleted`.
   */
  public fun selectByIdAnyState(id: String): Query<Organization> = selectByIdAnyState(id) { id_,
      name, description, color, icon, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Organization(
      id_,
      name,
      description,
      color,
      icon,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Leaves is_deleted, deleted_at and synced_at out of the column list, so the table supplies
   * their values.
   */
  public fun insert(
    id: String,
    name: String,
    description: String?,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The same identifier is passed to execute and to notifyQueries, tying the statement to its
    // change notification.
    driver.execute(630158342, """
        |INSERT INTO organization(id, name, description, color, icon, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indexes are zero-based and follow the order of the ? placeholders.
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindString(3, color)
          bindString(4, icon)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    notifyQueries(630158342) { emit ->
      emit("organization")
    }
  }

  /**
   * Leaves synced_at untouched, so a new updated_at above the recorded synced_at makes the row
   * show up in selectDirty again.
   */
  public fun update(
    name: String,
    description: String?,
    color: String,
    icon: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(975104534, """
        |UPDATE organization
        |SET name = ?, description = ?, color = ?, icon = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, description)
          bindString(2, color)
          bindString(3, icon)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          // id is bound last because its placeholder is in the WHERE clause, after the SET
          // placeholders.
          bindString(6, id)
        }
    notifyQueries(975104534) { emit ->
      emit("organization")
    }
  }

  /**
   * Keeps the row but hides it from selectAll and selectById; bumping updated_at lets selectDirty
   * report the deletion.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-870620862, "UPDATE organization SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-870620862) { emit ->
      emit("organization")
    }
  }

  /**
   * Clears both the flag and deleted_at, and bumps updated_at so selectDirty picks up the change.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1495419617, "UPDATE organization SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1495419617) { emit ->
      emit("organization")
    }
  }

  /**
   * Removes the row outright, so neither selectDirty nor selectByIdAnyState can see it afterward.
   */
  public fun hardDelete(id: String) {
    driver.execute(-1050683069, "DELETE FROM organization WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1050683069) { emit ->
      emit("organization")
      // Listeners on project queries are notified as well as those on organization queries.
      emit("project")
    }
  }

  /**
   * updated_at is the value from the row snapshot that was synced, not a new time.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard skips rows edited after that snapshot. Example: a snapshot with
    // updated_at 300 is synced, a local edit then sets updated_at to 350, and markSynced(t, id,
    // 300) matches nothing, so the row stays dirty for the next sync.
    driver.execute(332272756, "UPDATE organization SET synced_at = ? WHERE id = ? AND updated_at <= ?", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(332272756) { emit ->
      emit("organization")
    }
  }

  /**
   * Holds its own id so execute can bind it each time the query re-runs after a notification.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on the organization table, so every write above that emits organization re-runs
      // this lookup.
      driver.addListener("organization", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("organization", listener = listener)
    }

    /**
     * Binds the id at the single placeholder; the is_deleted = 0 condition drops soft-deleted
     * rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1931515461, """
    |SELECT organization.id, organization.name, organization.description, organization.color, organization.icon, organization.order_index, organization.created_at, organization.updated_at, organization.is_deleted, organization.deleted_at, organization.synced_at FROM organization WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Names the query by its source file and label.
     */
    override fun toString(): String = "Organization.sq:selectById"
  }

  /**
   * Like SelectByIdQuery but with no is_deleted filter, so soft-deleted rows are returned too.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("organization", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("organization", listener = listener)
    }

    /**
     * Filters on id alone, returning the row whatever its deleted state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1950379808, """
    |SELECT organization.id, organization.name, organization.description, organization.color, organization.icon, organization.order_index, organization.created_at, organization.updated_at, organization.is_deleted, organization.deleted_at, organization.synced_at FROM organization WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Organization.sq:selectByIdAnyState"
  }
}
