/*
 * Reads and writes rows of the objective table through a SqlDriver, with typed select queries and
 * mutating statements. Each select comes in two forms: a generic one that passes the sixteen
 * columns, read by position from the cursor, to a caller-supplied mapper, and a shorter one that
 * builds an Objective from them. Parameterised selects are private inner Query subclasses that
 * listen on the objective table and run their SQL each time they are executed. Every mutation
 * executes its SQL and then calls notifyQueries with the affected table names, so live queries on
 * those tables re-run. Deletion is normally soft, through is_deleted, and sync state is tracked by
 * comparing synced_at with updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so that the driver, notifyQueries and transaction support are available
 * to every method here.
 */
public class ObjectiveQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Skips soft-deleted rows and orders rows that have a deadline first, because deadline IS NULL
   * yields 0 for them and 1 otherwise. They are sorted by deadline as text and then by created_at
   * descending. The !! reads assume that id, title, status, progress, created_at, updated_at and
   * is_deleted are never NULL, and a NULL there throws when the row is mapped. Cursor indexes 0 to
   * 15 follow the column order of the SELECT.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = Query(1050058538, arrayOf("objective"), driver, "Objective.sq", "selectAll",
      """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE is_deleted = 0 ORDER BY deadline IS NULL, deadline, created_at DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Passes the mapper's arguments positionally into the Objective constructor, so the lambda
   * parameters must stay in the same order as the constructor's parameters.
   */
  public fun selectAll(): Query<Objective> = selectAll { id, categoryId, title, description,
      motivation, deadline, year, status, progress, skillId, stepId, createdAt, updatedAt,
      isDeleted, deletedAt, syncedAt ->
    Objective(
      id,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * Delegates to SelectByIdQuery, which matches the given id among rows that are not soft-deleted.
   * A soft-deleted id therefore yields no row here, while selectByIdAnyState still finds it.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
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
  public fun selectById(id: String): Query<Objective> = selectById(id) { id_, categoryId, title,
      description, motivation, deadline, year, status, progress, skillId, stepId, createdAt,
      updatedAt, isDeleted, deletedAt, syncedAt ->
    Objective(
      id_,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * A null category_id matches rows whose category_id is NULL, because SelectByCategoryQuery
   * switches the SQL to IS in that case. Results exclude soft-deleted rows and are ordered by
   * deadline with the rows that have none placed last.
   */
  public fun <T : Any> selectByCategory(category_id: String?, mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = SelectByCategoryQuery(category_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * categoryId_ avoids shadowing the category_id argument inside the mapper lambda.
   */
  public fun selectByCategory(category_id: String?): Query<Objective> = selectByCategory(category_id) {
      id, categoryId_, title, description, motivation, deadline, year, status, progress, skillId,
      stepId, createdAt, updatedAt, isDeleted, deletedAt, syncedAt ->
    Objective(
      id,
      categoryId_,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * Matches status by exact string equality. Rows without a deadline come last, and soft-deleted
   * rows are excluded.
   */
  public fun <T : Any> selectByStatus(status: String, mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = SelectByStatusQuery(status) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectByStatus(status: String): Query<Objective> = selectByStatus(status) { id,
      categoryId, title, description, motivation, deadline, year, status_, progress, skillId,
      stepId, createdAt, updatedAt, isDeleted, deletedAt, syncedAt ->
    Objective(
      id,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status_,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * Returns rows that were never synced (synced_at NULL) or were changed after their last sync.
   * For example, updated_at 200 with synced_at 150 is returned, and synced_at 200 is not. There is
   * no is_deleted filter, so soft-deleted rows are included, and there is no ORDER BY, so row
   * order is whatever SQLite produces.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = Query(-208368869, arrayOf("objective"), driver, "Objective.sq", "selectDirty",
      """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Convenience form of selectDirty that builds Objective values with the same positional mapping.
   */
  public fun selectDirty(): Query<Objective> = selectDirty { id, categoryId, title, description,
      motivation, deadline, year, status, progress, skillId, stepId, createdAt, updatedAt,
      isDeleted, deletedAt, syncedAt ->
    Objective(
      id,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * Like selectById but without the is_deleted filter, so it also finds soft-deleted rows, for
   * example before a restore.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * id_ again avoids shadowing the id argument.
   */
  public fun selectByIdAnyState(id: String): Query<Objective> = selectByIdAnyState(id) { id_,
      categoryId, title, description, motivation, deadline, year, status, progress, skillId, stepId,
      createdAt, updatedAt, isDeleted, deletedAt, syncedAt ->
    Objective(
      id_,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * A null step_id matches rows whose step_id is NULL, because SelectByStepQuery uses IS in that
   * case. Unlike the other filtered selects, results are ordered by created_at ascending.
   */
  public fun <T : Any> selectByStep(step_id: String?, mapper: (
    id: String,
    categoryId: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    skillId: String?,
    stepId: String?,
    createdAt: Long,
    updatedAt: Long,
    isDeleted: Long,
    deletedAt: Long?,
    syncedAt: Long?,
  ) -> T): Query<T> = SelectByStepQuery(step_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectByStep(step_id: String?): Query<Objective> = selectByStep(step_id) { id,
      categoryId, title, description, motivation, deadline, year, status, progress, skillId,
      stepId_, createdAt, updatedAt, isDeleted, deletedAt, syncedAt ->
    Objective(
      id,
      categoryId,
      title,
      description,
      motivation,
      deadline,
      year,
      status,
      progress,
      skillId,
      stepId_,
      createdAt,
      updatedAt,
      isDeleted,
      deletedAt,
      syncedAt
    )
  }

  /**
   * skill_id, step_id, is_deleted, deleted_at and synced_at are left out of the column list, so
   * the new row gets whatever the table declares for them. If synced_at has no declared default it
   * is NULL, and the row then shows up in selectDirty.
   */
  public fun insert(
    id: String,
    category_id: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The trailing 11 is the number of bound parameters and must equal the count of ?
    // placeholders.
    driver.execute(-1791231820, """
        |INSERT INTO objective(id, category_id, title, description, motivation, deadline, year, status, progress, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indexes are zero-based and follow the placeholder order in the VALUES list.
          bindString(0, id)
          bindString(1, category_id)
          bindString(2, title)
          bindString(3, description)
          bindString(4, motivation)
          bindString(5, deadline)
          bindLong(6, year)
          bindString(7, status)
          bindLong(8, progress)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    // Emitting objective wakes every Query in this class, since each listens on that table.
    notifyQueries(-1791231820) { emit -> emit("objective") }
  }

  /**
   * Overwrites all editable fields in one statement but leaves skill_id, step_id, the deletion
   * columns and synced_at unchanged. Raising updated_at above synced_at makes a previously synced
   * row dirty again. id is the last parameter because it binds the WHERE placeholder.
   */
  public fun update(
    category_id: String?,
    title: String,
    description: String?,
    motivation: String?,
    deadline: String?,
    year: Long?,
    status: String,
    progress: Long,
    updated_at: Long,
    id: String,
  ) {
    // The ten bindings below must stay in SET order, with the id for WHERE last.
    driver.execute(-1446285628, """
        |UPDATE objective
        |SET category_id = ?, title = ?, description = ?, motivation = ?, deadline = ?, year = ?, status = ?, progress = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          bindString(0, category_id)
          bindString(1, title)
          bindString(2, description)
          bindString(3, motivation)
          bindString(4, deadline)
          bindLong(5, year)
          bindString(6, status)
          bindLong(7, progress)
          bindLong(8, updated_at)
          bindString(9, id)
        }
    notifyQueries(-1446285628) { emit -> emit("objective") }
  }

  /**
   * Changes only progress and updated_at, so a synced row becomes dirty once updated_at exceeds
   * its synced_at.
   */
  public fun updateProgress(
    progress: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1662095633, """UPDATE objective SET progress = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, progress)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1662095633) { emit -> emit("objective") }
  }

  /**
   * Sets is_deleted to 1 and keeps the row, so selects other than selectByIdAnyState and
   * selectDirty stop returning it. The updated_at bump lets selectDirty report the deletion.
   * deleted_at is bound as given and may be NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-746987792, """UPDATE objective SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-746987792) { emit -> emit("objective") }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at, so the row reappears in the
   * filtered selects. updated_at is bumped so that the restore is also picked up as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-553231373, """UPDATE objective SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-553231373) { emit -> emit("objective") }
  }

  /**
   * Removes the row outright instead of flagging it, so selectDirty can no longer report it.
   */
  public fun hardDelete(id: String) {
    driver.execute(-927049999, """DELETE FROM objective WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Listeners on milestone, objective_progress_history and project are notified as well as
    // objective, so queries over those tables re-run even though the statement names only
    // objective.
    notifyQueries(-927049999) { emit ->
      emit("milestone")
      emit("objective")
      emit("objective_progress_history")
      emit("project")
    }
  }

  /**
   * Records a sync only if the row has not changed since the caller read it. The caller passes the
   * updated_at value it uploaded. If the row is edited meanwhile, say from 100 to 120, the check
   * 120 <= 100 fails, nothing is updated, and selectDirty keeps returning the row. Notification
   * still fires when no row matches.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(455905826, """UPDATE objective SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(455905826) { emit -> emit("objective") }
  }

  /**
   * Bumps updated_at along with skill_id, so the change counts as dirty for sync.
   */
  public fun updateSkill(
    skill_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-983366163, """UPDATE objective SET skill_id = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, skill_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-983366163) { emit -> emit("objective") }
  }

  /**
   * Bumps updated_at along with step_id, so the change counts as dirty for sync.
   */
  public fun updateStep(
    step_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-447354960, """UPDATE objective SET step_id = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, step_id)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-447354960) { emit -> emit("objective") }
  }

  /**
   * Unlike updateSkill and updateStep, this leaves updated_at unchanged, so it does not make an
   * already synced row dirty.
   */
  public fun setSkillAndStep(
    skill_id: String?,
    step_id: String?,
    id: String,
  ) {
    driver.execute(-93203559, """UPDATE objective SET skill_id = ?, step_id = ? WHERE id = ?""", 3) {
          bindString(0, skill_id)
          bindString(1, step_id)
          bindString(2, id)
        }
    notifyQueries(-93203559) { emit -> emit("objective") }
  }

  /**
   * An inner class so it can reach the outer driver. It listens on objective, the table named by
   * every notifyQueries call in this class.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective", listener = listener)
    }

    /**
     * Runs the SQL each time the Query is executed, binding the stored id to the single
     * placeholder. The fixed identifier lets the driver reuse the prepared statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1807882391, """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Identifies the query by file and label in its string form.
     */
    override fun toString(): String = "Objective.sq:selectById"
  }

  /**
   * Holds a nullable category_id, which decides at execution time whether the SQL compares with IS
   * or with =.
   */
  private inner class SelectByCategoryQuery<out T : Any>(
    public val category_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective", listener = listener)
    }

    /**
     * The identifier is null because the SQL text differs between IS and =, so one cached
     * statement cannot serve both forms. IS is needed for null because category_id = NULL is never
     * true in SQL. For example, null gives "category_id IS ?" bound to NULL, which matches
     * uncategorised rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE category_id ${ if (category_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY deadline IS NULL, deadline""", mapper, 1) {
      bindString(0, category_id)
    }

    override fun toString(): String = "Objective.sq:selectByCategory"
  }

  private inner class SelectByStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective", listener = listener)
    }

    /**
     * status is non-null, so the SQL text is fixed and a stable identifier can be used.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-52833472, """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE status = ? AND is_deleted = 0 ORDER BY deadline IS NULL, deadline""", mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "Objective.sq:selectByStatus"
  }

  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective", listener = listener)
    }

    /**
     * Has no is_deleted condition, which is the only difference from SelectByIdQuery's SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2049671026, """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Objective.sq:selectByIdAnyState"
  }

  private inner class SelectByStepQuery<out T : Any>(
    public val step_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("objective", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("objective", listener = listener)
    }

    /**
     * Uses the same IS versus = switch as SelectByCategoryQuery, for the same reason, so it also
     * has no cached identifier. Rows are ordered by created_at ascending.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT objective.id, objective.category_id, objective.title, objective.description, objective.motivation, objective.deadline, objective.year, objective.status, objective.progress, objective.skill_id, objective.step_id, objective.created_at, objective.updated_at, objective.is_deleted, objective.deleted_at, objective.synced_at FROM objective WHERE step_id ${ if (step_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY created_at""", mapper, 1) {
      bindString(0, step_id)
    }

    override fun toString(): String = "Objective.sq:selectByStep"
  }
}
