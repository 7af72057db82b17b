/*
 * Turns rows of the task table into Task values or caller-built objects, and applies
 * single-statement changes to those rows through a SqlDriver. Each read comes in two overloads: a
 * generic one that walks a SqlCursor and hands the 25 columns to a caller lambda, and a shorter
 * one that passes that lambda as the Task constructor. Reads with fixed SQL build a plain Query;
 * reads with bound arguments build one of the private inner Query subclasses, which keep their
 * arguments and run their SQL again on every execute. Every write runs one statement and then
 * calls notifyQueries with the same identifier it gave the driver, emitting "task" so that
 * registered listeners re-run. Soft deletion is only a flag: most reads filter on is_deleted = 0,
 * but selectDirty and selectByIdAnyState do not.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes the task table. Every read returns the same 25 columns in one fixed order.
 * Every write emits "task", so any Query from this class that has listeners is told to re-run.
 */
class TaskQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Mapper arguments follow the SELECT list order, cursor indices 0 to 24. Columns read with !!
   * (id, parent_kind, title, status, order_index, created_at, updated_at, is_deleted) throw if the
   * row holds NULL there; the others pass null through. Reordering the SELECT list means shifting
   * every index here. Soft-deleted rows are excluded. In ORDER BY, "due_date IS NULL" is 0 for
   * dated rows and 1 for undated ones, so dated tasks come first by date, undated ones last, and
   * order_index breaks ties.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_357_059_194, arrayOf("task"), driver, "Task.sq", "selectAll",
      "SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task WHERE is_deleted = 0 ORDER BY due_date IS NULL, due_date, order_index"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * Passes the Task constructor as the mapper, so each row becomes a Task. Arguments go to Task by
   * position, in SELECT list order. Several neighbours share a type, such as created_at and
   * updated_at (both Long) or title and description (both String), so swapping two of them still
   * compiles but stores values in the wrong fields.
   */
  public fun selectAll(): Query<Task> = selectAll { id, parent_kind, parent_id, status_id, title,
      description, status, priority, effort, due_date, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Builds a SelectByIdQuery, which binds the id as a parameter on each run instead of splicing it
   * into the SQL. Soft-deleted rows are filtered out in SQL, so a row with is_deleted = 1 looks
   * the same as an unknown id: a call such as executeAsOneOrNull gives null for both. Use
   * selectByIdAnyState to see a soft-deleted row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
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
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * The row's id arrives as id_ because the function's own parameter is already named id. Both
   * hold the same text here, since the query matched on it, but the underscore keeps the lambda
   * from shadowing the argument.
   */
  public fun selectById(id: String): Query<Task> = selectById(id) { id_, parent_kind, parent_id,
      status_id, title, description, status, priority, effort, due_date, start_date, estimated_minutes,
      real_minutes, recurrence, pomodoro_pool_date, order_index, completed_at, kind, deliverable,
      acceptance, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id_,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches on both parent_kind and parent_id. parent_id may be null, and the inner query then
   * switches its comparison so that rows whose parent_id is NULL are found. Unlike selectAll,
   * results sort by order_index first and only then put dated rows before undated ones, so due
   * dates only break ties between equal order_index values.
   */
  public fun <T : Any> selectByParent(
    parent_kind: String,
    parent_id: String?,
    mapper: (
      id: String,
      parent_kind: String,
      parent_id: String?,
      status_id: String?,
      title: String,
      description: String?,
      status: String,
      priority: String?,
      effort: Long?,
      due_date: String?,
      start_date: String?,
      estimated_minutes: Long?,
      real_minutes: Long?,
      recurrence: String?,
      pomodoro_pool_date: String?,
      order_index: Long,
      completed_at: Long?,
      kind: String?,
      deliverable: String?,
      acceptance: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByParentQuery(parent_kind, parent_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * parent_kind_ and parent_id_ are the row's values. Given the WHERE clause they equal the
   * arguments, but the trailing underscores keep the lambda parameters from shadowing the
   * function's own parameters of the same name.
   */
  public fun selectByParent(parent_kind: String, parent_id: String?): Query<Task> =
      selectByParent(parent_kind, parent_id) { id, parent_kind_, parent_id_, status_id, title,
      description, status, priority, effort, due_date, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind_,
      parent_id_,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Uses the same filter and ordering as selectByParent, but parent_kind is fixed to the literal
   * 'milestone' inside the SQL, so only parent_id is bound. A null parent_id returns the
   * milestone-kind rows whose parent_id is NULL, not every milestone row.
   */
  public fun <T : Any> selectByMilestone(parent_id: String?, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByMilestoneQuery(parent_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * parent_id_ holds the row's parent_id; the function's parent_id parameter keeps the plain name,
   * and the Task gets the row value.
   */
  public fun selectByMilestone(parent_id: String?): Query<Task> = selectByMilestone(parent_id) {
      id, parent_kind, parent_id_, status_id, title, description, status, priority, effort, due_date,
      start_date, estimated_minutes, real_minutes, recurrence, pomodoro_pool_date, order_index, completed_at,
      kind, deliverable, acceptance, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id_,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Works like selectByMilestone but with the literal 'project'; the two differ only in that
   * constant. Stored parent_kind values must match it exactly, and the comparison is
   * case-sensitive under SQLite's default collation, so 'Project' would not match.
   */
  public fun <T : Any> selectByProject(parent_id: String?, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByProjectQuery(parent_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * Maps each project row to a Task; parent_id_ is the row's value and avoids shadowing the
   * argument.
   */
  public fun selectByProject(parent_id: String?): Query<Task> = selectByProject(parent_id) { id,
      parent_kind, parent_id_, status_id, title, description, status, priority, effort, due_date,
      start_date, estimated_minutes, real_minutes, recurrence, pomodoro_pool_date, order_index, completed_at,
      kind, deliverable, acceptance, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id_,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Filters on status_id alone, with no condition on parent_kind or parent_id, so rows from any
   * parent that share a status_id come back together. Ordering is by order_index only, and the SQL
   * fixes no order among rows with equal order_index. A null status_id returns every non-deleted
   * row that has no status_id.
   */
  public fun <T : Any> selectByProjectStatus(status_id: String?, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByProjectStatusQuery(status_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * status_id_ is the row's value. The trailing underscore avoids a clash with the function's
   * status_id parameter.
   */
  public fun selectByProjectStatus(status_id: String?): Query<Task> =
      selectByProjectStatus(status_id) { id, parent_kind, parent_id, status_id_, title, description,
      status, priority, effort, due_date, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id_,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Takes no arguments, so it is a plain Query with a fixed identifier, like selectAll. Only rows
   * whose parent_kind is exactly 'standalone' are returned, with the same date-first ordering as
   * selectAll. trimMargin removes each line's leading blanks and the '|' before the driver sees
   * the SQL, so the marker must stay at the start of every SQL line.
   */
  public fun <T : Any> selectStandalone(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(825_127_616, arrayOf("task"), driver, "Task.sq", "selectStandalone",
      """
      |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
      |WHERE parent_kind = 'standalone' AND is_deleted = 0
      |ORDER BY due_date IS NULL, due_date, order_index
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * Wraps selectStandalone with the Task constructor. Field order follows the shared 25-column
   * SELECT list.
   */
  public fun selectStandalone(): Query<Task> = selectStandalone { id, parent_kind, parent_id,
      status_id, title, description, status, priority, effort, due_date, start_date, estimated_minutes,
      real_minutes, recurrence, pomodoro_pool_date, order_index, completed_at, kind, deliverable,
      acceptance, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * due_date is the lower bound and due_date_ the upper. BETWEEN includes both ends and compares
   * strings, so the bounds must use the same format as the stored values for the range to work. If
   * either bound is null the condition is NULL for every row and nothing comes back. Rows with no
   * due_date never match. A lower bound greater than the upper also gives no rows; for example,
   * bounds "b" then "a" match nothing.
   */
  public fun <T : Any> selectDueBetween(
    due_date: String?,
    due_date_: String?,
    mapper: (
      id: String,
      parent_kind: String,
      parent_id: String?,
      status_id: String?,
      title: String,
      description: String?,
      status: String,
      priority: String?,
      effort: Long?,
      due_date: String?,
      start_date: String?,
      estimated_minutes: Long?,
      real_minutes: Long?,
      recurrence: String?,
      pomodoro_pool_date: String?,
      order_index: Long,
      completed_at: Long?,
      kind: String?,
      deliverable: String?,
      acceptance: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectDueBetweenQuery(due_date, due_date_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * The row's own due date arrives as due_date__, because due_date and due_date_ already name the
   * two bounds. Passing due_date in its place would put the lower bound into every Task instead of
   * the row's date.
   */
  public fun selectDueBetween(due_date: String?, due_date_: String?): Query<Task> =
      selectDueBetween(due_date, due_date_) { id, parent_kind, parent_id, status_id, title,
      description, status, priority, effort, due_date__, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date__,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Keeps every non-deleted row whose status is anything other than 'done', so 'pending' and
   * 'skipped' rows both appear. The comparison is exact and case-sensitive, so 'Done' would count
   * as pending. There is no order_index tie-break here, so rows with the same due date, or rows
   * with no date, come back in an order the SQL does not fix.
   */
  public fun <T : Any> selectPending(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-974_749_444, arrayOf("task"), driver, "Task.sq", "selectPending",
      "SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task WHERE status != 'done' AND is_deleted = 0 ORDER BY due_date IS NULL, due_date"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * Wraps selectPending with the Task constructor; the filter and ordering are in the generic
   * overload.
   */
  public fun selectPending(): Query<Task> = selectPending { id, parent_kind, parent_id, status_id,
      title, description, status, priority, effort, due_date, start_date, estimated_minutes, real_minutes,
      recurrence, pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns one row holding two aggregates. COUNT(*) is never NULL, so total is read with !!; SUM
   * over zero matching rows gives NULL, so done is nullable. Example: a parent with no tasks gives
   * total 0 and done null; five tasks with two done gives 5 and 2. 'skipped' and 'pending' rows
   * count toward total but not toward done.
   */
  public fun <T : Any> countByParent(
    parent_kind: String,
    parent_id: String?,
    mapper: (total: Long, done: Long?) -> T,
  ): Query<T> = CountByParentQuery(parent_kind, parent_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * CountByParent just holds the pair. A caller that computes a completion ratio must treat a null
   * done as 0 and must guard against total = 0 before dividing.
   */
  public fun countByParent(parent_kind: String, parent_id: String?): Query<CountByParent> =
      countByParent(parent_kind, parent_id) { total, done ->
    CountByParent(
      total,
      done
    )
  }

  /**
   * Selects rows whose pomodoro_pool_date matches the argument exactly; null selects the rows with
   * no pool date. In the ORDER BY, status != 'done' is 0 for finished rows and 1 for the rest, so
   * done tasks come first and then each group is sorted by order_index. Example: a done task at
   * order_index 5 comes before a pending one at 1.
   */
  public fun <T : Any> selectPomodoroPool(pomodoro_pool_date: String?, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectPomodoroPoolQuery(pomodoro_pool_date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * pomodoro_pool_date_ is the row's value. It equals the argument because of the WHERE clause,
   * and the underscore avoids shadowing it.
   */
  public fun selectPomodoroPool(pomodoro_pool_date: String?): Query<Task> =
      selectPomodoroPool(pomodoro_pool_date) { id, parent_kind, parent_id, status_id, title,
      description, status, priority, effort, due_date, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date_, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date_,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A row is dirty when it has never been synced (synced_at NULL) or was changed after its last
   * sync. Example: updated_at 200 with synced_at 150 is dirty; synced_at 200 or 250 is not. There
   * is no is_deleted filter, so soft-deleted rows are included, and softDelete, which sets
   * updated_at, can make a row show up here. There is no ORDER BY, so row order is not fixed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_538_863_223, arrayOf("task"), driver, "Task.sq", "selectDirty",
      "SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * Pass each row's updated_at from this read to markSynced. A row edited between the read and the
   * mark then fails markSynced's updated_at check and still appears here on the next call.
   */
  public fun selectDirty(): Query<Task> = selectDirty { id, parent_kind, parent_id, status_id, title,
      description, status, priority, effort, due_date, start_date, estimated_minutes, real_minutes, recurrence,
      pomodoro_pool_date, order_index, completed_at, kind, deliverable, acceptance, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches selectById, but the WHERE clause has no is_deleted test, so a soft-deleted row is
   * returned too, with is_deleted 1 and its deleted_at. The caller must check is_deleted itself.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    start_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    kind: String?,
    deliverable: String?,
    acceptance: String?,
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
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23),
      cursor.getLong(24)
    )
  }

  /**
   * id_ avoids shadowing the id argument. It holds the row's id, which equals the argument because
   * the query matched on it.
   */
  public fun selectByIdAnyState(id: String): Query<Task> = selectByIdAnyState(id) { id_, parent_kind,
      parent_id, status_id, title, description, status, priority, effort, due_date, start_date, estimated_minutes,
      real_minutes, recurrence, pomodoro_pool_date, order_index, completed_at, kind, deliverable,
      acceptance, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Task(
      id_,
      parent_kind,
      parent_id,
      status_id,
      title,
      description,
      status,
      priority,
      effort,
      due_date,
      start_date,
      estimated_minutes,
      real_minutes,
      recurrence,
      pomodoro_pool_date,
      order_index,
      completed_at,
      kind,
      deliverable,
      acceptance,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Writes 18 columns. start_date, kind, deliverable, acceptance, is_deleted, deleted_at and
   * synced_at are not in the column list, so they take whatever defaults the table declares.
   * Arguments are bound in column-list order, at indices 0 to 17. If the driver throws, for
   * example on a constraint violation, notifyQueries is never reached and listeners are not told.
   */
  public fun insert(
    id: String,
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The identifier given here is the same one passed to notifyQueries below, and the driver uses
    // it as the key for its prepared statement. The 18 is the number of ? placeholders, and it
    // must equal the number of binds that follow.
    driver.execute(790_915_544, """
        |INSERT INTO task(
        |    id, parent_kind, parent_id, status_id, title, description,
        |    status, priority, effort, due_date, estimated_minutes, real_minutes, recurrence,
        |    pomodoro_pool_date, order_index, completed_at, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          // Bind indices are zero-based. A nullable argument passed as null is bound as SQL NULL.
          bindString(0, id)
		    	
          bindString(1, parent_kind)
		    	
          bindString(2, parent_id)
		    	
          bindString(3, status_id)
		    	
          bindString(4, title)
		    	
          bindString(5, description)
		    	
          bindString(6, status)
		    	
          bindString(7, priority)
		    	
          bindLong(8, effort)
		    	
          bindString(9, due_date)
		    	
          // Index 10 is estimated_minutes. start_date comes between due_date and estimated_minutes
          // in the SELECT list but has no slot in this insert, so the bind indices here do not
          // line up with the read indices.
          bindLong(10, estimated_minutes)
		    	
          bindLong(11, real_minutes)
		    	
          bindString(12, recurrence)
		    	
          bindString(13, pomodoro_pool_date)
		    	
          bindLong(14, order_index)
		    	
          bindLong(15, completed_at)
		    	
          bindLong(16, created_at)
		    	
          // Index 17 is the last placeholder. created_at and updated_at both come from the caller,
          // so nothing here forces them to be equal on a new row.
          bindLong(17, updated_at)
		    	
        }
    // Emitting "task" reaches every listener registered under that key, by the inner query classes
    // and by the plain Query objects built with arrayOf("task"), so open reads re-run after the
    // insert.
    notifyQueries(790_915_544) { emit ->
      emit("task")
    }
  }

  /**
   * Overwrites every column listed in the SET clause for the row with the given id. Fields the
   * caller does not mean to change must therefore be passed with their current values. start_date,
   * kind, deliverable, acceptance, created_at and the deletion and sync columns are not touched.
   * id comes last because its placeholder is last, in the WHERE clause.
   */
  public fun update(
    parent_kind: String,
    parent_id: String?,
    status_id: String?,
    title: String,
    description: String?,
    status: String,
    priority: String?,
    effort: Long?,
    due_date: String?,
    estimated_minutes: Long?,
    real_minutes: Long?,
    recurrence: String?,
    pomodoro_pool_date: String?,
    order_index: Long,
    completed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // There are 17 placeholders: 16 in SET and one in WHERE. An id that matches no row changes
    // nothing and raises no error, yet notifyQueries still runs.
    driver.execute(1_135_861_736, """
        |UPDATE task
        |SET parent_kind = ?, parent_id = ?, status_id = ?, title = ?, description = ?,
        |    status = ?, priority = ?, effort = ?, due_date = ?, estimated_minutes = ?,
        |    real_minutes = ?, recurrence = ?, pomodoro_pool_date = ?, order_index = ?, completed_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 17) {
          bindString(0, parent_kind)
		    	
          bindString(1, parent_id)
		    	
          bindString(2, status_id)
		    	
          bindString(3, title)
		    	
          bindString(4, description)
		    	
          bindString(5, status)
		    	
          bindString(6, priority)
		    	
          bindLong(7, effort)
		    	
          bindString(8, due_date)
		    	
          bindLong(9, estimated_minutes)
		    	
          bindLong(10, real_minutes)
		    	
          bindString(11, recurrence)
		    	
          bindString(12, pomodoro_pool_date)
		    	
          // order_index is rewritten on every update. Passing a stale value moves the task within
          // the parent, status and pool lists that sort by it.
          bindLong(13, order_index)
		    	
          bindLong(14, completed_at)
		    	
          bindLong(15, updated_at)
		    	
          // Index 16 is the WHERE id. Binding it at any other index would put the id into a SET
          // column and leave the WHERE placeholder to another value.
          bindString(16, id)
		    	
        }
    // The statement's identifier is reused here, which keeps notifications tied to this statement.
    notifyQueries(1_135_861_736) { emit ->
      emit("task")
    }
  }

  /**
   * Setting a date puts the task into that day's pool as selectPomodoroPool reads it, and null
   * takes it out of every dated pool. updated_at is set too, so selectDirty reports the row once
   * the new value is later than synced_at.
   */
  public fun setPomodoroPool(
    pomodoro_pool_date: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-553_677_720, """UPDATE task SET pomodoro_pool_date = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, pomodoro_pool_date)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(-553_677_720) { emit ->
      emit("task")
    }
  }

  /**
   * Adds to the stored total in one statement instead of reading and writing it back, so two calls
   * both count even when they come close together. COALESCE treats a NULL total as 0: NULL plus 25
   * stores 25, and 30 plus 25 stores 55. No range check is made, so a negative amount lowers the
   * total.
   */
  public fun addRealMinutes(
    real_minutes: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(584_857_119,
        """UPDATE task SET real_minutes = COALESCE(real_minutes, 0) + ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, real_minutes)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(584_857_119) { emit ->
      emit("task")
    }
  }

  /**
   * Changes only the given row, so reordering several rows takes one call per row. Wrapping those
   * calls in transaction { } from TransacterImpl applies them together.
   */
  public fun updateOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(760_375_366, """UPDATE task SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(760_375_366) { emit ->
      emit("task")
    }
  }

  /**
   * Sets any status text together with a caller-chosen completed_at, unlike markDone, markPending
   * and markSkipped, which each fix both. Nothing here ties the two together: passing 'done' with
   * null leaves a done task with no completion time.
   */
  public fun updateStatus(
    status: String,
    completed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-2_081_878_534, """UPDATE task SET status = ?, completed_at = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, status)
		    	
          bindLong(1, completed_at)
		    	
          bindLong(2, updated_at)
		    	
          bindString(3, id)
		    	
        }
    notifyQueries(-2_081_878_534) { emit ->
      emit("task")
    }
  }

  /**
   * Moves a task to another status_id and position in one statement; these are the two values
   * selectByProjectStatus filters and sorts on. A null status_id makes the row match
   * selectByProjectStatus(null).
   */
  public fun updateProjectStatus(
    status_id: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_577_515_363,
        """UPDATE task SET status_id = ?, order_index = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, status_id)
		    	
          bindLong(1, order_index)
		    	
          bindLong(2, updated_at)
		    	
          bindString(3, id)
		    	
        }
    notifyQueries(1_577_515_363) { emit ->
      emit("task")
    }
  }

  /**
   * The literal 'done' is the same text that selectPending excludes, countByParent counts and
   * selectPomodoroPool sorts first, so all four must agree. completed_at is nullable and stored as
   * given.
   */
  public fun markDone(
    completed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-435_172_530,
        """UPDATE task SET status = 'done', completed_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, completed_at)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(-435_172_530) { emit ->
      emit("task")
    }
  }

  /**
   * Clears completed_at to NULL, so a reopened task does not keep its old completion time.
   * 'pending' is set as a literal, not bound.
   */
  public fun markPending(updated_at: Long, id: String) {
    driver.execute(-239_649_205,
        """UPDATE task SET status = 'pending', completed_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
		    	
          bindString(1, id)
		    	
        }
    notifyQueries(-239_649_205) { emit ->
      emit("task")
    }
  }

  /**
   * Also clears completed_at. A skipped row is not 'done', so selectPending still lists it and
   * countByParent does not count it as done.
   */
  public fun markSkipped(updated_at: Long, id: String) {
    driver.execute(-1_704_584_220,
        """UPDATE task SET status = 'skipped', completed_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
		    	
          bindString(1, id)
		    	
        }
    notifyQueries(-1_704_584_220) { emit ->
      emit("task")
    }
  }

  /**
   * Only sets is_deleted to 1. The row stays in the table, drops out of the filtered reads, and
   * stays visible to selectDirty and selectByIdAnyState. Calling it again just overwrites
   * deleted_at and updated_at.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_941_773_844,
        """UPDATE task SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(1_941_773_844) { emit ->
      emit("task")
    }
  }

  /**
   * Clears the flag and deleted_at. The other columns, including status and order_index, are as
   * they were before deletion, because softDelete never touches them.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2_111_041_713,
        """UPDATE task SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
		    	
          bindString(1, id)
		    	
        }
    notifyQueries(-2_111_041_713) { emit ->
      emit("task")
    }
  }

  /**
   * Removes the row outright. It takes no updated_at, and after it runs no row is left for
   * selectDirty to report. An unknown id deletes nothing and still notifies listeners.
   */
  public fun hardDelete(id: String) {
    driver.execute(1_761_711_637, """DELETE FROM task WHERE id = ?""", 1) {
          bindString(0, id)
		    	
        }
    notifyQueries(1_761_711_637) { emit ->
      emit("task")
    }
  }

  // Only marks the row synced if it has not been modified after the given updated_at.
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Example: a row read with updated_at 200 and then edited to 260 keeps its old synced_at,
    // because 260 <= 200 is false; without the edit, synced_at is set. updated_at is only compared
    // here and never written.
    driver.execute(-1_150_299_834, """UPDATE task SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
		    	
          bindString(1, id)
		    	
          bindLong(2, updated_at)
		    	
        }
    notifyQueries(-1_150_299_834) { emit ->
      emit("task")
    }
  }

  /**
   * Changes only due_date. That column drives the date ordering of selectAll, selectStandalone,
   * selectPending and the parent queries, and the range of selectDueBetween. null moves the row to
   * the undated end of those date-ordered lists.
   */
  public fun updateDue(
    due_date: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_590_278_932, """UPDATE task SET due_date = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, due_date)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(-1_590_278_932) { emit ->
      emit("task")
    }
  }

  /**
   * Sets both dates at once, and it is the only write in this class that sets start_date, since
   * insert and update leave it out. No check keeps start_date before due_date.
   */
  public fun updateDates(
    start_date: String?,
    due_date: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-742857296, """UPDATE task SET start_date = ?, due_date = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, start_date)
          bindString(1, due_date)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-742857296) { emit ->
      emit("task")
    }
  }

  /**
   * Stores the recurrence text as given. Nothing in this class reads or interprets it beyond
   * returning it in the selects.
   */
  public fun updateRecurrence(
    recurrence: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-2_017_651_400,
        """UPDATE task SET recurrence = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, recurrence)
		    	
          bindLong(1, updated_at)
		    	
          bindString(2, id)
		    	
        }
    notifyQueries(-2_017_651_400) { emit ->
      emit("task")
    }
  }

  /**
   * Sets the three columns together, and null clears each one. insert and update leave these
   * columns out, so this is the only write here that sets them.
   */
  public fun setParcoursFields(
    kind: String?,
    deliverable: String?,
    acceptance: String?,
    id: String,
  ) {
    driver.execute(-120_229_339,
        """UPDATE task SET kind = ?, deliverable = ?, acceptance = ? WHERE id = ?""", 4) {
          bindString(0, kind)
		    	
          bindString(1, deliverable)
		    	
          bindString(2, acceptance)
		    	
          bindString(3, id)
		    	
        }
    notifyQueries(-120_229_339) { emit ->
      emit("task")
    }
  }

  /**
   * Keeps the id and rebinds it on every execute, so a Query built once can run again after
   * writes. Listeners register directly with the driver under "task", the same key every write
   * emits.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * Uses a fixed identifier because the SQL text never changes; only the bound id varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(880_879_245, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
      }
    
    /**
     * The text names the source file and the query. It is what shows when the query object is
     * printed or logged.
     */
    override fun toString(): String = "Task.sq:selectById"
  }

  /**
   * Keeps parent_kind and parent_id as fields, because execute reads them again on every run,
   * including re-runs triggered by listeners.
   */
  private inner class SelectByParentQuery<out T : Any>(
    public val parent_kind: String,
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    // A null parent_id must be compared with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE parent_kind = ? AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY order_index, due_date IS NULL, due_date
    """.trimMargin(), mapper, 2) {
      // When parent_id is null it is bound as NULL, which the IS form then matches. Since the SQL
      // text differs between the IS and = forms, null is passed as the identifier instead of one
      // fixed statement key.
      bindString(0, parent_kind)
      bindString(1, parent_id)
      }
    
    override fun toString(): String = "Task.sq:selectByParent"
  }

  /**
   * Same shape as SelectByParentQuery, with parent_kind fixed in the SQL, so only parent_id is
   * stored.
   */
  private inner class SelectByMilestoneQuery<out T : Any>(
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * Sorts by order_index first. Among rows with equal order_index, dated rows come before
     * undated ones and then go by date. Example: of two rows at order_index 3, the one with a due
     * date comes before the undated one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE parent_kind = 'milestone' AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY order_index, due_date IS NULL, due_date
    """.trimMargin(), mapper, 1) {
      // The single placeholder is parent_id, since 'milestone' is written into the SQL text.
      bindString(0, parent_id)
      }
    
    override fun toString(): String = "Task.sq:selectByMilestone"
  }

  /**
   * Same as SelectByMilestoneQuery apart from the 'project' literal; a change to either one's SQL
   * usually needs the same change in the other.
   */
  private inner class SelectByProjectQuery<out T : Any>(
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE parent_kind = 'project' AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY order_index, due_date IS NULL, due_date
    """.trimMargin(), mapper, 1) {
      // A null parent_id is bound as NULL and matched by the IS form chosen above.
      bindString(0, parent_id)
      }
    
    override fun toString(): String = "Task.sq:selectByProject"
  }

  /**
   * Keeps status_id for re-runs. The SQL switches between IS and = on it, just like the parent
   * queries.
   */
  private inner class SelectByProjectStatusQuery<out T : Any>(
    public val status_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * Passes null as the identifier because the text depends on whether status_id is null.
     * Ordering uses order_index alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE status_id ${ if (status_id == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY order_index
    """.trimMargin(), mapper, 1) {
      bindString(0, status_id)
      }
    
    override fun toString(): String = "Task.sq:selectByProjectStatus"
  }

  /**
   * The only inner query with bound arguments whose SQL text is fixed, so it keeps a statement
   * identifier. Both bounds are stored and rebound on each run.
   */
  private inner class SelectDueBetweenQuery<out T : Any>(
    public val due_date: String?,
    public val due_date_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * BETWEEN ? AND ? means due_date >= the first bound and <= the second. Matches come back by
     * due_date, then order_index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_279_953, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE due_date BETWEEN ? AND ? AND is_deleted = 0
    |ORDER BY due_date, order_index
    """.trimMargin(), mapper, 2) {
      bindString(0, due_date)
      bindString(1, due_date_)
      }
    
    override fun toString(): String = "Task.sq:selectDueBetween"
  }

  /**
   * Keeps the pool date, which may be null, for each execute.
   */
  private inner class SelectPomodoroPoolQuery<out T : Any>(
    public val pomodoro_pool_date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * Null again goes to the IS form and a null identifier, because the text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task
    |WHERE pomodoro_pool_date ${ if (pomodoro_pool_date == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY status != 'done', order_index
    """.trimMargin(), mapper, 1) {
      bindString(0, pomodoro_pool_date)
      }
    
    override fun toString(): String = "Task.sq:selectPomodoroPool"
  }

  /**
   * Keeps parent_kind and parent_id as fields, because execute reads them again on every run.
   */
  private inner class CountByParentQuery<out T : Any>(
    public val parent_kind: String,
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * There is no GROUP BY, so the two aggregates always produce exactly one row, even when
     * nothing matches. That is why the mapper can read total with !!.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COUNT(*) AS total,
    |       SUM(CASE WHEN status = 'done' THEN 1 ELSE 0 END) AS done
    |FROM task
    |WHERE parent_kind = ? AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0
    """.trimMargin(), mapper, 2) {
      // Binds parent_kind first, then parent_id, in placeholder order. parent_id may be null, and
      // the IS form then matches it.
      bindString(0, parent_kind)
      bindString(1, parent_id)
      }
    
    override fun toString(): String = "Task.sq:countByParent"
  }

  /**
   * Keeps the id for each execute. Unlike SelectByIdQuery, its SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
	  
    override fun addListener(listener: Listener) {
      driver.addListener("task", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("task", listener = listener)
    }
    
    /**
     * Fixed SQL, so it uses a fixed identifier. Without the is_deleted test, soft-deleted rows are
     * returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-469_214_286, """
    |SELECT task.id, task.parent_kind, task.parent_id, task.status_id, task.title, task.description, task.status, task.priority, task.effort, task.due_date, task.start_date, task.estimated_minutes, task.real_minutes, task.recurrence, task.pomodoro_pool_date, task.order_index, task.completed_at, task.kind, task.deliverable, task.acceptance, task.created_at, task.updated_at, task.is_deleted, task.deleted_at, task.synced_at FROM task WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
      }
    
    override fun toString(): String = "Task.sq:selectByIdAnyState"
  }
}
