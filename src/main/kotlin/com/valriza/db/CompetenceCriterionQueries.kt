/*
 * Gives typed access to the competence_criterion table through SQLDelight. Read methods return
 * Query objects that run their SQL only when executed, and write methods run a statement through
 * the driver and then notify listeners of the table. Each read comes in two forms: one takes a
 * mapper over the thirteen columns in select order, and the other builds Competence_criterion from
 * them. Rows are soft-deleted through an is_deleted flag, so the ordinary reads hide flagged rows
 * while selectDirty and selectByIdAnyState still return them. Sync state rests on comparing
 * synced_at with updated_at: each write except markSynced sets updated_at, selectDirty finds rows
 * whose synced_at lags behind it, and markSynced closes that gap only if the row was not edited
 * after the given time.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits notifyQueries and transaction support from TransacterImpl; the driver is the only
 * state, and every query and statement here shares it, including the listener registrations made
 * on it.
 */
public class CompetenceCriterionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns all non-deleted criteria, grouped by competence_id and ordered by order_index within
   * each group. Cursor columns are read by position, from index 0 for id through index 12 for
   * synced_at. Non-null columns use !!, so a NULL in one of them throws NullPointerException when
   * that row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-180813077, arrayOf("competence_criterion"), driver, "CompetenceCriterion.sq",
      "selectAll",
      "SELECT competence_criterion.id, competence_criterion.competence_id, competence_criterion.label, competence_criterion.description, competence_criterion.level, competence_criterion.evaluated_at, competence_criterion.evaluation_note, competence_criterion.order_index, competence_criterion.created_at, competence_criterion.updated_at, competence_criterion.is_deleted, competence_criterion.deleted_at, competence_criterion.synced_at FROM competence_criterion WHERE is_deleted = 0 ORDER BY competence_id, order_index")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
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
   * Builds Competence_criterion by passing the thirteen values through in column order; changing
   * either list without the other would shift values into the wrong fields.
   */
  public fun selectAll(): Query<Competence_criterion> = selectAll { id, competence_id, label,
      description, level, evaluated_at, evaluation_note, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Competence_criterion(
      id,
      competence_id,
      label,
      description,
      level,
      evaluated_at,
      evaluation_note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one row by id but excludes soft-deleted rows, so a row with is_deleted = 1 yields no
   * result here while selectByIdAnyState still finds it. SelectByIdQuery binds the id as a
   * parameter instead of splicing it into the SQL.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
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
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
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
   * The lambda names its first value id_ because the outer id already holds the search key; for a
   * matching row both carry the same value.
   */
  public fun selectById(id: String): Query<Competence_criterion> = selectById(id) { id_,
      competence_id, label, description, level, evaluated_at, evaluation_note, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Competence_criterion(
      id_,
      competence_id,
      label,
      description,
      level,
      evaluated_at,
      evaluation_note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the live criteria of one competence in order_index order; rows sharing an order_index
   * come back in an order that SQL leaves undefined.
   */
  public fun <T : Any> selectByCompetence(competence_id: String, mapper: (
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByCompetenceQuery(competence_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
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
   * Same pass-through mapping; competence_id_ keeps the lambda value apart from the filter
   * argument.
   */
  public fun selectByCompetence(competence_id: String): Query<Competence_criterion> =
      selectByCompetence(competence_id) { id, competence_id_, label, description, level,
      evaluated_at, evaluation_note, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Competence_criterion(
      id,
      competence_id_,
      label,
      description,
      level,
      evaluated_at,
      evaluation_note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Finds rows needing sync: synced_at is NULL, or it is older than updated_at. With synced_at 100
   * and updated_at 120 the row is dirty; once markSynced sets synced_at to 120 it is not, because
   * 120 < 120 is false. Soft-deleted rows are not filtered out, so deletions are reported for sync
   * too. There is no ORDER BY, so row order is not fixed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1959984484, arrayOf("competence_criterion"), driver,
      "CompetenceCriterion.sq", "selectDirty",
      "SELECT competence_criterion.id, competence_criterion.competence_id, competence_criterion.label, competence_criterion.description, competence_criterion.level, competence_criterion.evaluated_at, competence_criterion.evaluation_note, competence_criterion.order_index, competence_criterion.created_at, competence_criterion.updated_at, competence_criterion.is_deleted, competence_criterion.deleted_at, competence_criterion.synced_at FROM competence_criterion WHERE synced_at IS NULL OR synced_at < updated_at") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectDirty(): Query<Competence_criterion> = selectDirty { id, competence_id, label,
      description, level, evaluated_at, evaluation_note, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Competence_criterion(
      id,
      competence_id,
      label,
      description,
      level,
      evaluated_at,
      evaluation_note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Fetches a row by id whatever its is_deleted value; this is the only single-row lookup here
   * that can see soft-deleted rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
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
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Competence_criterion> =
      selectByIdAnyState(id) { id_, competence_id, label, description, level, evaluated_at,
      evaluation_note, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence_criterion(
      id_,
      competence_id,
      label,
      description,
      level,
      evaluated_at,
      evaluation_note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Omits is_deleted, deleted_at and synced_at, so those columns take whatever the table
   * definition gives omitted columns. The ten values are bound in the order the column list names
   * them.
   */
  public fun insert(
    id: String,
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The trailing 10 is the parameter count and must match both the placeholders and the bind
    // calls, which use zero-based indexes.
    driver.execute(111482003, """
        |INSERT INTO competence_criterion(id, competence_id, label, description, level, evaluated_at, evaluation_note, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, competence_id)
          bindString(2, label)
          bindString(3, description)
          bindLong(4, level)
          bindLong(5, evaluated_at)
          bindString(6, evaluation_note)
          bindLong(7, order_index)
          bindLong(8, created_at)
          bindLong(9, updated_at)
        }
    // Emits the table name, so every Query listening on competence_criterion is told to read
    // again; the number matches the one passed to execute for this statement.
    notifyQueries(111482003) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Rewrites every editable column of one row but leaves created_at, the deletion fields and
   * synced_at alone. A soft-deleted row therefore stays deleted, and the row becomes dirty once
   * updated_at passes synced_at. Parameters follow placeholder order, which is why id comes last.
   * An unknown id changes no row and raises no error, yet listeners are still notified.
   */
  public fun update(
    competence_id: String,
    label: String,
    description: String?,
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(456428195, """
        |UPDATE competence_criterion
        |SET competence_id = ?, label = ?, description = ?, level = ?, evaluated_at = ?, evaluation_note = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, competence_id)
          bindString(1, label)
          bindString(2, description)
          bindLong(3, level)
          bindLong(4, evaluated_at)
          bindString(5, evaluation_note)
          bindLong(6, order_index)
          bindLong(7, updated_at)
          bindString(8, id)
        }
    notifyQueries(456428195) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Records an evaluation by changing only level, evaluated_at and evaluation_note, plus
   * updated_at. Passing null for evaluated_at or evaluation_note clears the stored value instead
   * of keeping it.
   */
  public fun setLevel(
    level: Long,
    evaluated_at: Long?,
    evaluation_note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(615817116, """
        |UPDATE competence_criterion SET level = ?, evaluated_at = ?, evaluation_note = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 5) {
          bindLong(0, level)
          bindLong(1, evaluated_at)
          bindString(2, evaluation_note)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(615817116) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Moves one row only; other rows with the same competence_id keep their order_index, so
   * reordering a list takes one call per moved row.
   */
  public fun reorder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1702409631,
        """UPDATE competence_criterion SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1702409631) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Flags the row instead of removing it, so ordinary reads stop returning it while selectDirty
   * and selectByIdAnyState still do. Bumping updated_at is what makes the deletion dirty for sync;
   * deleted_at is nullable and bound exactly as given.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-249302193,
        """UPDATE competence_criterion SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-249302193) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Undoes softDelete by clearing the flag and deleted_at; the new updated_at puts the row back
   * into selectDirty when it is later than synced_at.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-1698645004,
        """UPDATE competence_criterion SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1698645004) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Sets synced_at only if the row's updated_at is no later than the given updated_at. Example: a
   * row read for sync at updated_at 100 and then edited to 120 gets markSynced(130, id, 100); 120
   * <= 100 fails, nothing changes, and the row stays dirty for the next pass. This statement does
   * not touch updated_at, so marking a row synced never makes it dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(953591425,
        """UPDATE competence_criterion SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(953591425) { emit ->
      emit("competence_criterion")
    }
  }

  /**
   * Query holding a bound id. addListener and removeListener attach to the driver under the table
   * name, which is the same key notifyQueries emits, so every write in this class reaches it.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("competence_criterion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("competence_criterion", listener = listener)
    }

    /**
     * Runs the SQL on each execution, so a re-run triggered by a listener reads current data; the
     * 1 is the parameter count for the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1310196792,
        """SELECT competence_criterion.id, competence_criterion.competence_id, competence_criterion.label, competence_criterion.description, competence_criterion.level, competence_criterion.evaluated_at, competence_criterion.evaluation_note, competence_criterion.order_index, competence_criterion.created_at, competence_criterion.updated_at, competence_criterion.is_deleted, competence_criterion.deleted_at, competence_criterion.synced_at FROM competence_criterion WHERE id = ? AND is_deleted = 0""",
            mapper, 1) {
      bindString(0, id)
    }

    /**
     * The text names the source file and the query label, and it appears when the query is
     * printed.
     */
    override fun toString(): String = "CompetenceCriterion.sq:selectById"
  }

  /**
   * Same structure as SelectByIdQuery, but it binds competence_id instead of id.
   */
  private inner class SelectByCompetenceQuery<out T : Any>(
    public val competence_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("competence_criterion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("competence_criterion", listener = listener)
    }

    /**
     * Orders by order_index inside a single competence and hides soft-deleted rows, matching the
     * filter in selectAll.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2131654282,
        """SELECT competence_criterion.id, competence_criterion.competence_id, competence_criterion.label, competence_criterion.description, competence_criterion.level, competence_criterion.evaluated_at, competence_criterion.evaluation_note, competence_criterion.order_index, competence_criterion.created_at, competence_criterion.updated_at, competence_criterion.is_deleted, competence_criterion.deleted_at, competence_criterion.synced_at FROM competence_criterion WHERE competence_id = ? AND is_deleted = 0 ORDER BY order_index""",
            mapper, 1) {
      bindString(0, competence_id)
    }

    override fun toString(): String = "CompetenceCriterion.sq:selectByCompetence"
  }

  /**
   * Differs from SelectByIdQuery only in its SQL, which drops the is_deleted = 0 test.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("competence_criterion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("competence_criterion", listener = listener)
    }

    /**
     * With no is_deleted filter, this returns the row in either state, or nothing if the id does
     * not exist.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1215314451,
        """SELECT competence_criterion.id, competence_criterion.competence_id, competence_criterion.label, competence_criterion.description, competence_criterion.level, competence_criterion.evaluated_at, competence_criterion.evaluation_note, competence_criterion.order_index, competence_criterion.created_at, competence_criterion.updated_at, competence_criterion.is_deleted, competence_criterion.deleted_at, competence_criterion.synced_at FROM competence_criterion WHERE id = ?""",
            mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CompetenceCriterion.sq:selectByIdAnyState"
  }
}
