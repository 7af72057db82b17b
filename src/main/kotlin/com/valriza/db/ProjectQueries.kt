/*
 * Wraps the project table: each read method builds a Query that runs SQL through the SqlDriver and
 * hands every cursor row to a caller-supplied mapper, and a shorthand overload of each maps rows
 * straight to Project. Queries with fixed SQL use the library's Query factory, while the
 * parameterized ones use private inner Query subclasses that bind their argument on each execute
 * and listen on the "project" table. Every write runs one statement through driver.execute and
 * then calls notifyQueries with "project", so listening queries are told to re-run; hardDelete
 * also notifies "projectStatus". Soft deletion toggles is_deleted and deleted_at, and sync state
 * comes from comparing synced_at with updated_at, which is why most writes stamp updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries and transaction support, and the driver passed in is the
 * one every statement and query here runs against.
 */
class ProjectQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, ordered by order_index and then by name, so equal
   * order_index values fall back to name order. The mapper gets the fifteen columns by position,
   * and the `!!` on the non-null columns throws if the database hands back NULL for any of them.
   */
  fun <T : Any> selectAll(mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-754707382, arrayOf("project"), driver, "Project.sq", "selectAll", "SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE is_deleted = 0 ORDER BY order_index, name") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Same query as above, with each row passed to the Project constructor in column order.
   */
  fun selectAll(): Query<Project> = selectAll { id, organization_id, objective_id, name, description,
      objectives, color, icon, skill_id, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Project(
      id,
      organization_id,
      objective_id,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Like selectAll but limited to one organization; the filter and ordering live in
   * SelectByOrganizationQuery, which binds organization_id each time the query runs.
   */
  fun <T : Any> selectByOrganization(organization_id: String, mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByOrganizationQuery(organization_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Maps to Project; the lambda names its second argument organization_id_ so it does not clash
   * with the function's own organization_id parameter.
   */
  fun selectByOrganization(organization_id: String): Query<Project> = selectByOrganization(organization_id) {
      id, organization_id_, objective_id, name, description, objectives, color, icon, skill_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Project(
      id,
      organization_id_,
      objective_id,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A null objective_id selects projects that have no objective, not an empty result, because
   * SelectByObjectiveQuery switches the comparison to IS for null.
   */
  fun <T : Any> selectByObjective(objective_id: String?, mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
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
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * The trailing underscore on objective_id_ keeps the row value apart from the objective_id
   * argument that chose the rows.
   */
  fun selectByObjective(objective_id: String?): Query<Project> = selectByObjective(objective_id) {
      id, organization_id, objective_id_, name, description, objectives, color, icon, skill_id,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Project(
      id,
      organization_id,
      objective_id_,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Soft-deleted rows are filtered out, so an id whose row has is_deleted = 1 gives an empty
   * result here; selectByIdAnyState is the lookup that still finds it.
   */
  fun <T : Any> selectById(id: String, mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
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
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * id_ is the row's id column, kept apart from the id argument used for the lookup.
   */
  fun selectById(id: String): Query<Project> = selectById(id) { id_, organization_id, objective_id,
      name, description, objectives, color, icon, skill_id, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Project(
      id_,
      organization_id,
      objective_id,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Rows never synced or modified since their last sync.
   */
  fun <T : Any> selectDirty(mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(578369595, arrayOf("project"), driver, "Project.sq", "selectDirty", "SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE synced_at IS NULL OR synced_at < updated_at") { cursor ->
      mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * The SQL has no is_deleted filter, so soft-deleted rows count as dirty too. For example,
   * synced_at 100 with updated_at 150 is returned, synced_at 150 with updated_at 150 is not, and a
   * NULL synced_at is always returned.
   */
  fun selectDirty(): Query<Project> = selectDirty { id, organization_id, objective_id, name,
      description, objectives, color, icon, skill_id, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Project(
      id,
      organization_id,
      objective_id,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectById, this lookup has no is_deleted condition, so it finds soft-deleted rows as
   * well as live ones.
   */
  fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    skill_id: String?,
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
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Lookup by id that also returns soft-deleted rows.
   */
  fun selectByIdAnyState(id: String): Query<Project> = selectByIdAnyState(id) { id_, organization_id,
      objective_id, name, description, objectives, color, icon, skill_id, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Project(
      id_,
      organization_id,
      objective_id,
      name,
      description,
      objectives,
      color,
      icon,
      skill_id,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * skill_id, is_deleted, deleted_at and synced_at are not in the column list, so SQL fills them
   * from the table's column defaults; skill_id can be set afterwards with updateSkill or setSkill.
   */
  fun insert(
    id: String,
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The statement has eleven placeholders, and the count argument 11 and the binder indices 0
    // through 10 must stay in step with the column list if a column is added or removed. The
    // leading integer is the statement identifier, and the same value is passed to notifyQueries
    // below.
    driver.execute(-1121478764, """
        |INSERT INTO project(id, organization_id, objective_id, name, description, objectives, color, icon, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, organization_id)
          // bindString takes a nullable value, so a null objective_id, description or objectives
          // is stored as SQL NULL.
          bindString(2, objective_id)
          bindString(3, name)
          bindString(4, description)
          bindString(5, objectives)
          bindString(6, color)
          bindString(7, icon)
          bindLong(8, order_index)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    // Emitting "project" reaches every Query in this class, since all of them listen on that table
    // name, so open lists re-run after the insert.
    notifyQueries(-1121478764) { emit ->
      emit("project")
    }
  }

  /**
   * Rewrites every editable column at once, so callers must pass the current values for anything
   * they do not mean to change. skill_id, the deletion columns and synced_at are left as they are.
   */
  fun update(
    organization_id: String,
    objective_id: String?,
    name: String,
    description: String?,
    objectives: String?,
    color: String,
    icon: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Setting updated_at here is what makes an edited row match selectDirty again once updated_at
    // passes the stored synced_at.
    driver.execute(-776532572, """
        |UPDATE project
        |SET organization_id = ?, objective_id = ?, name = ?, description = ?, objectives = ?, color = ?, icon = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          bindString(0, organization_id)
          bindString(1, objective_id)
          bindString(2, name)
          bindString(3, description)
          bindString(4, objectives)
          bindString(5, color)
          bindString(6, icon)
          bindLong(7, order_index)
          bindLong(8, updated_at)
          // id is the last parameter because it fills the WHERE placeholder, which comes after the
          // nine SET placeholders.
          bindString(9, id)
        }
    notifyQueries(-776532572) { emit ->
      emit("project")
    }
  }

  /**
   * Passing a null objective_id detaches the project from any objective; updated_at is bumped so
   * the change shows up as dirty.
   */
  fun linkObjective(
    objective_id: String?,
    updated_at: Long,
    id: String,
  ) {
    // Only objective_id and updated_at change; an id with no matching row updates nothing and
    // raises no error.
    driver.execute(-719875804, """
        |UPDATE project SET objective_id = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, objective_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-719875804) { emit ->
      emit("project")
    }
  }

  /**
   * The row stays in the table with is_deleted = 1, so it drops out of selectAll,
   * selectByOrganization, selectByObjective and selectById, but selectByIdAnyState and selectDirty
   * still return it.
   */
  fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-860156464, """
        |UPDATE project SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          // deleted_at is nullable and is bound as given, so a null leaves the row marked deleted
          // with no deletion time.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-860156464) { emit ->
      emit("project")
    }
  }

  /**
   * Reverses softDelete: is_deleted goes back to 0 and deleted_at is cleared, and updated_at is
   * bumped so the restore also counts as a change for selectDirty.
   */
  fun restore(updated_at: Long, id: String) {
    driver.execute(-1265723117, """
        |UPDATE project SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1265723117) { emit ->
      emit("project")
    }
  }

  /**
   * Removes the row itself, so no query in this class returns it afterwards, selectDirty and
   * selectByIdAnyState included.
   */
  fun hardDelete(id: String) {
    driver.execute(-1040218671, "DELETE FROM project WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1040218671) { emit ->
      emit("project")
      // Queries listening on the "projectStatus" table are told to re-run as well as those on
      // "project".
      emit("projectStatus")
    }
  }

  /**
   * Stamps `synced_at` to the given value, but only when the row's
   * `updated_at` has not advanced past the given `updated_at`.
   */
  fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at condition is what stops an edit made during a sync from being lost. For
    // example, a sync reads a row with updated_at 200 and a local edit moves it to 250;
    // markSynced(300, id, 200) then matches nothing because 250 <= 200 is false, so the row stays
    // dirty. With no edit, 200 <= 200 holds, synced_at becomes 300 and the row leaves selectDirty.
    driver.execute(342737154, """
        |UPDATE project SET synced_at = ? WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          // This updated_at is the value the caller read before syncing, not a new timestamp.
          bindLong(2, updated_at)
        }
    notifyQueries(342737154) { emit ->
      emit("project")
    }
  }

  /**
   * Sets the project's skill_id and updated_at; other columns
   * remain untouched.
   */
  fun updateSkill(
    skill_id: String?,
    updated_at: Long,
    id: String,
  ) {
    // Because updated_at moves forward, a row that was already synced becomes dirty again once
    // updated_at passes synced_at.
    driver.execute(-196627699, """
        |UPDATE project SET skill_id = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, skill_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-196627699) { emit ->
      emit("project")
    }
  }

  /**
   * Sets the project's skill_id without updating updated_at.
   */
  fun setSkill(skill_id: String?, id: String) {
    // Since updated_at stays put, this change does not by itself make a synced row match
    // selectDirty.
    driver.execute(1158124842, """
        |UPDATE project SET skill_id = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, skill_id)
          bindString(1, id)
        }
    notifyQueries(1158124842) { emit ->
      emit("project")
    }
  }

  /**
   * An inner class so it can use the enclosing driver; it keeps organization_id and binds it again
   * on each execute, so re-runs triggered by notifyQueries use the same argument.
   */
  private inner class SelectByOrganizationQuery<out T : Any>(
    val organization_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "project" ties this query to the notifyQueries calls in every write method
     * above.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    /**
     * Filters by organization and excludes soft-deleted rows, with the same order_index then name
     * ordering as selectAll.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(207934689, """SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE organization_id = ? AND is_deleted = 0 ORDER BY order_index, name""", mapper, 1) {
          bindString(0, organization_id)
        }

    override fun toString(): String = "Project.sq:selectByOrganization"
  }

  /**
   * Keeps the nullable objective_id so execute can choose between IS and = on every run.
   */
  private inner class SelectByObjectiveQuery<out T : Any>(
    val objective_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    // A null objective_id has to be matched with IS, so the statement text varies and is not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE objective_id ${ if (objective_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY order_index, name""", mapper, 1) {
          // With IS, a bound null matches rows whose objective_id is NULL; with = and a null, SQL
          // would match no rows, so the operator and the bound value have to agree.
          bindString(0, objective_id)
        }

    override fun toString(): String = "Project.sq:selectByObjective"
  }

  /**
   * Holds the id to look up and registers on "project", so a soft delete or restore of that row
   * re-runs the lookup.
   */
  private inner class SelectByIdQuery<out T : Any>(
    val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    /**
     * The is_deleted = 0 condition is what separates this lookup from SelectByIdAnyStateQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1921051063, """SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE id = ? AND is_deleted = 0""", mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "Project.sq:selectById"
  }

  /**
   * Same shape as SelectByIdQuery, kept as its own class so it can carry its own statement
   * identifier and SQL.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("project", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("project", listener = listener)
    }

    /**
     * No is_deleted condition, so the row comes back whatever its deletion state; only hardDelete
     * makes it disappear.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1243033746, """SELECT project.id, project.organization_id, project.objective_id, project.name, project.description, project.objectives, project.color, project.icon, project.skill_id, project.order_index, project.created_at, project.updated_at, project.is_deleted, project.deleted_at, project.synced_at FROM project WHERE id = ?""", mapper, 1) {
          bindString(0, id)
        }

    /**
     * The label gives the source file and query name, which is how this query identifies itself
     * when printed.
     */
    override fun toString(): String = "Project.sq:selectByIdAnyState"
  }
}
