/*
 * Reads and writes rows of the competence_family table through a SqlDriver, with soft deletion and
 * a sync marker. Each select returns a Query whose cursor lambda reads the eleven columns in
 * SELECT order and passes them to a caller-supplied mapper; the overload without a mapper builds a
 * Competence_family from them. Every write runs one statement and then notifies listeners on
 * competence_family, so any observed query over that table re-runs. A row counts as dirty while
 * synced_at is null or older than updated_at; the writes other than markSynced set updated_at, and
 * markSynced records a sync only if the row has not changed since the given timestamp.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Runs all statements on the driver it receives; transaction support comes from TransacterImpl.
 */
public class CompetenceFamilyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists only rows with is_deleted = 0, sorted by order_index with name breaking ties, so two
   * families both at index 2 come out alphabetically. The !! calls throw if a non-null column
   * unexpectedly holds NULL, while description, deleted_at and synced_at pass through as nullable.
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
  ) -> T): Query<T> = Query(1561725822, arrayOf("competence_family"), driver, "CompetenceFamily.sq",
      "selectAll",
      "SELECT competence_family.id, competence_family.name, competence_family.description, competence_family.color, competence_family.icon, competence_family.order_index, competence_family.created_at, competence_family.updated_at, competence_family.is_deleted, competence_family.deleted_at, competence_family.synced_at FROM competence_family WHERE is_deleted = 0 ORDER BY order_index, name")
      { cursor ->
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
   * Column values reach the constructor in the same order the mapper receives them, so the two
   * lists must stay aligned if columns are added.
   */
  public fun selectAll(): Query<Competence_family> = selectAll { id, name, description, color, icon,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence_family(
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
   * Delegates to SelectByIdQuery, which binds the id each time it executes; a soft-deleted row
   * yields no result here.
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
   * The first lambda parameter is named id_ so it does not shadow the id argument of this
   * function.
   */
  public fun selectById(id: String): Query<Competence_family> = selectById(id) { id_, name,
      description, color, icon, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Competence_family(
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
   * Returns every row whose synced_at is null or less than updated_at, including soft-deleted
   * rows, so deletions are also picked up; for example synced_at 100 with updated_at 120 is
   * returned, while 120 and 120 is not.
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
  ) -> T): Query<T> = Query(1877619311, arrayOf("competence_family"), driver, "CompetenceFamily.sq",
      "selectDirty",
      "SELECT competence_family.id, competence_family.name, competence_family.description, competence_family.color, competence_family.icon, competence_family.order_index, competence_family.created_at, competence_family.updated_at, competence_family.is_deleted, competence_family.deleted_at, competence_family.synced_at FROM competence_family WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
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

  public fun selectDirty(): Query<Competence_family> = selectDirty { id, name, description, color,
      icon, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence_family(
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
   * Matches on id alone, so unlike selectById it also returns a soft-deleted row.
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

  public fun selectByIdAnyState(id: String): Query<Competence_family> = selectByIdAnyState(id) { id_,
      name, description, color, icon, order_index, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Competence_family(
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
   * Sets only the eight given columns; is_deleted, deleted_at and synced_at take whatever defaults
   * the table declares.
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
    // The 8 is the number of bound parameters and must match the placeholders; bind indices start
    // at 0 in placeholder order.
    driver.execute(-1603793696,
        """
        |INSERT INTO competence_family(id, name, description, color, icon, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindString(3, color)
          bindString(4, icon)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Without this notification, live queries over competence_family would keep showing the old
    // rows.
    notifyQueries(-1603793696) { emit -> emit("competence_family") }
  }

  /**
   * The id parameter comes last because it binds the WHERE placeholder after the six SET values;
   * synced_at is untouched, so passing an updated_at newer than synced_at makes the row show up in
   * selectDirty.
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
    driver.execute(-1258847504,
        """
        |UPDATE competence_family
        |SET name = ?, description = ?, color = ?, icon = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, description)
          bindString(2, color)
          bindString(3, icon)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(-1258847504) { emit -> emit("competence_family") }
  }

  /**
   * Changes only the position and updated_at, which moves the row within selectAll's order and
   * marks it dirty.
   */
  public fun reorder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(958618548, """UPDATE competence_family SET order_index = ?, updated_at = ? WHERE id = ?""", 3)
        {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(958618548) { emit -> emit("competence_family") }
  }

  /**
   * Hides the row from selectAll and selectById but keeps it, and the new updated_at makes
   * selectDirty return it until it is marked synced.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-2065171172,
        """UPDATE competence_family SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-2065171172) { emit -> emit("competence_family") }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at, again setting updated_at so the
   * change is seen as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(962383175,
        """UPDATE competence_family SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(962383175) { emit -> emit("competence_family") }
  }

  /**
   * The updated_at argument is the row version that was synced; the WHERE clause skips the write
   * when the row has since been edited. Example: the row has updated_at 200 and the call passes
   * 150, so synced_at is not set and the row stays in selectDirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-862277554,
        """UPDATE competence_family SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          // A null synced_at binds NULL, which leaves the row dirty.
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-862277554) { emit -> emit("competence_family") }
  }

  /**
   * Listens on the whole competence_family table, so a write to any row, not just this id,
   * triggers a re-run.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("competence_family", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("competence_family", listener = listener)
    }

    /**
     * Runs the single-row SELECT with the stored id bound to its one placeholder, filtering out
     * soft-deleted rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1168901525,
        """SELECT competence_family.id, competence_family.name, competence_family.description, competence_family.color, competence_family.icon, competence_family.order_index, competence_family.created_at, competence_family.updated_at, competence_family.is_deleted, competence_family.deleted_at, competence_family.synced_at FROM competence_family WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Names the query by its source file and label, for debugging output.
     */
    override fun toString(): String = "CompetenceFamily.sq:selectById"
  }

  /**
   * Same listener wiring as SelectByIdQuery, but its SELECT has no is_deleted filter.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("competence_family", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("competence_family", listener = listener)
    }

    /**
     * Binds the stored id as the only parameter and returns the row whatever its deletion state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1778889402,
        """SELECT competence_family.id, competence_family.name, competence_family.description, competence_family.color, competence_family.icon, competence_family.order_index, competence_family.created_at, competence_family.updated_at, competence_family.is_deleted, competence_family.deleted_at, competence_family.synced_at FROM competence_family WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CompetenceFamily.sq:selectByIdAnyState"
  }
}
