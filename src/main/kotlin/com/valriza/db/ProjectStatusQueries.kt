/*
 * Gives typed reads and writes on the projectStatus table through a SqlDriver. Each read returns a
 * Query whose rows go to a caller mapper lambda, or, in the overloads without a lambda, become
 * ProjectStatus objects. Each write runs one parameterized statement and then notifies listeners
 * of the tables it changes, so live queries re-execute. Most reads skip soft-deleted rows
 * (is_deleted = 0); selectDirty and selectByIdAnyState see every row. Sync state is the comparison
 * of synced_at with updated_at: update, softDelete and restore set updated_at, selectDirty finds
 * rows whose sync lags, and markSynced stamps a row only if it has not changed since the given
 * updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits from TransacterImpl, so these calls can be grouped in one transaction; the inherited
 * driver runs every statement and query here.
 */
public class ProjectStatusQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every non-deleted status across all projects, sorted by project_id and then
   * order_index, so each project's statuses are contiguous and in display order. Cursor columns
   * are read by position in SELECT order. A NULL in any column read with !! throws
   * NullPointerException; only deleted_at and synced_at may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1480862920, arrayOf("projectStatus"), driver, "ProjectStatus.sq",
      "selectAll",
      "SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE is_deleted = 0 ORDER BY project_id, order_index"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda's parameters map positionally onto the ProjectStatus constructor, so the column
   * order here must match the SELECT list.
   */
  public fun selectAll(): Query<ProjectStatus> = selectAll { id, project_id, name, color,
      order_index, is_terminal, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    ProjectStatus(
      id,
      project_id,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns one project's non-deleted statuses ordered by order_index. project_id is captured in
   * SelectByProjectQuery and bound again on each execution, so re-runs after a notification use
   * the same project.
   */
  public fun <T : Any> selectByProject(project_id: String, mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByProjectQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda names the row's project as project_id_ so it does not shadow the function argument;
   * the WHERE clause makes the two values equal.
   */
  public fun selectByProject(project_id: String): Query<ProjectStatus> = selectByProject(project_id) { id,
      project_id_, name, color, order_index, is_terminal, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    ProjectStatus(
      id,
      project_id_,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches a single id, but soft-deleted rows yield no result; selectByIdAnyState is the variant
   * that ignores is_deleted.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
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
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The row id is named id_ to avoid shadowing the id argument.
   */
  public fun selectById(id: String): Query<ProjectStatus> = selectById(id) { id_, project_id, name,
      color, order_index, is_terminal, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    ProjectStatus(
      id_,
      project_id,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Yields at most one row: the project's non-deleted status with is_terminal = 1 and the lowest
   * order_index, or no row if none exists. Example: statuses at order 0 (not terminal), 2
   * (terminal) and 5 (terminal) give the one at 2.
   */
  public fun <T : Any> terminalForProject(project_id: String, mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = TerminalForProjectQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun terminalForProject(project_id: String): Query<ProjectStatus> =
      terminalForProject(project_id) { id, project_id_, name, color, order_index, is_terminal,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    ProjectStatus(
      id,
      project_id_,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selects rows never synced (synced_at NULL) or changed since their last sync, including
   * soft-deleted rows, so deletions appear here too. Example: updated_at 200 with synced_at 150 is
   * dirty; synced_at 200 is not. There is no ORDER BY, so row order is unspecified.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1472400471, arrayOf("projectStatus"), driver, "ProjectStatus.sq",
      "selectDirty",
      "SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<ProjectStatus> = selectDirty { id, project_id, name, color,
      order_index, is_terminal, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    ProjectStatus(
      id,
      project_id,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same lookup as selectById but with no is_deleted filter, so soft-deleted rows are returned as
   * well.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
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
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<ProjectStatus> = selectByIdAnyState(id) { id_,
      project_id, name, color, order_index, is_terminal, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    ProjectStatus(
      id_,
      project_id,
      name,
      color,
      order_index,
      is_terminal,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Only eight columns are written; is_deleted, deleted_at and synced_at are omitted, so each
   * takes its column default.
   */
  public fun insert(
    id: String,
    project_id: String,
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indexes are zero-based and follow the placeholder order in the SQL; 8 is the number of
    // parameters.
    driver.execute(601616230,
        """
        |INSERT INTO projectStatus(id, project_id, name, color, order_index, is_terminal, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, project_id)
          bindString(2, name)
          bindString(3, color)
          bindLong(4, order_index)
          bindLong(5, is_terminal)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Notifies listeners on projectStatus so every live query over that table re-executes and sees
    // the new row.
    notifyQueries(601616230) { emit ->
      emit("projectStatus")
    }
  }

  /**
   * Overwrites the editable fields of the row with this id; project_id and created_at stay as they
   * are. Soft-deleted rows are updated too, because is_deleted is not filtered. A new updated_at
   * later than synced_at makes the row dirty for selectDirty. If no row matches, nothing changes,
   * but listeners are still notified.
   */
  public fun update(
    name: String,
    color: String,
    order_index: Long,
    is_terminal: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(946562422,
        """
        |UPDATE projectStatus
        |SET name = ?, color = ?, order_index = ?, is_terminal = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, name)
          bindString(1, color)
          bindLong(2, order_index)
          bindLong(3, is_terminal)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(946562422) { emit ->
      emit("projectStatus")
    }
  }

  /**
   * Flags the row as deleted instead of removing it, so the filtered reads stop returning it while
   * selectDirty and selectByIdAnyState still do. Setting updated_at lets the deletion show up as a
   * pending change; deleted_at may be passed as null.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1896141662,
        """UPDATE projectStatus SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
      bindLong(0, deleted_at)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-1896141662) { emit ->
      emit("projectStatus")
    }
  }

  /**
   * Reverses softDelete: clears the deleted flag and deleted_at and sets updated_at, so the row is
   * visible to the filtered reads again and counts as changed.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(610614145,
        """UPDATE projectStatus SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(610614145) { emit ->
      emit("projectStatus")
    }
  }

  /**
   * Removes the row permanently. After this it can no longer appear in selectDirty.
   */
  public fun hardDelete(id: String) {
    driver.execute(-2076203869, """DELETE FROM projectStatus WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-2076203869) { emit ->
      emit("projectStatus")
      // Listeners on the task table are notified as well, so queries over task re-execute after
      // this delete.
      emit("task")
    }
  }

  /**
   * Stamps synced_at only if the row's updated_at is no later than the value passed, meaning it
   * has not been edited since that snapshot. Example: the sync reads the row at updated_at 100, a
   * user then edits it to 120, and markSynced(_, id, 100) matches nothing because 120 <= 100 is
   * false, so the row stays dirty. Pass the updated_at the row had when it was read.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-693248044,
        """UPDATE projectStatus SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
      bindLong(0, synced_at)
      bindString(1, id)
      bindLong(2, updated_at)
    }
    notifyQueries(-693248044) { emit ->
      emit("projectStatus")
    }
  }

  /**
   * Keeps project_id for rebinding on each execute; because listeners attach only to
   * projectStatus, writes to other tables do not re-run it.
   */
  private inner class SelectByProjectQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write here that emits "projectStatus" reaches this listener and causes the query to
     * re-execute.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("projectStatus", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("projectStatus", listener = listener)
    }

    /**
     * Runs with the caller's cursor mapper, binding the captured project_id to the single
     * placeholder each time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-552983783,
        """
        |SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE project_id = ? AND is_deleted = 0 ORDER BY order_index
        """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "ProjectStatus.sq:selectByProject"
  }

  /**
   * Holds the id for selectById; the is_deleted = 0 filter in its SQL is what hides soft-deleted
   * rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("projectStatus", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("projectStatus", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1337931035,
        """
        |SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE id = ? AND is_deleted = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ProjectStatus.sq:selectById"
  }

  /**
   * Backs terminalForProject; LIMIT 1 together with ORDER BY order_index picks the first terminal
   * status.
   */
  private inner class TerminalForProjectQuery<out T : Any>(
    public val project_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("projectStatus", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("projectStatus", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-202103079,
        """
        |SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE project_id = ? AND is_terminal = 1 AND is_deleted = 0 ORDER BY order_index LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "ProjectStatus.sq:terminalForProject"
  }

  /**
   * Backs selectByIdAnyState; its SQL filters on id alone, so the result does not depend on
   * is_deleted.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("projectStatus", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("projectStatus", listener = listener)
    }

    /**
     * The SQL is a single-line string, so it needs no trimMargin, unlike the multi-line queries
     * above.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-582091712,
        """SELECT projectStatus.id, projectStatus.project_id, projectStatus.name, projectStatus.color, projectStatus.order_index, projectStatus.is_terminal, projectStatus.created_at, projectStatus.updated_at, projectStatus.is_deleted, projectStatus.deleted_at, projectStatus.synced_at FROM projectStatus WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ProjectStatus.sq:selectByIdAnyState"
  }
}
