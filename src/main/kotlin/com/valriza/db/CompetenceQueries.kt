/*
 * Reads and writes rows of the competence table through an SqlDriver, with soft deletion and a
 * sync marker on each row. Each select comes in two forms: a generic one that reads the eleven
 * columns by fixed cursor index and passes them to a caller's mapper, and one that builds a
 * Competence from them. Selects without arguments build a Query straight from their SQL. Selects
 * with arguments use the private inner Query subclasses, which bind the argument each time they
 * execute. Every write runs one statement and then notifies the "competence" table key, so any
 * live query listening on that key re-runs. Writes set updated_at, selectDirty finds rows whose
 * synced_at is missing or older, and markSynced stamps a row only if it has not changed since the
 * caller read it.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, which exposes it as driver and supplies notifyQueries to
 * every write below.
 */
public class CompetenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by family_id, then order_index, then name.
   * Cursor indexes 0 to 10 follow the SELECT column order, so the mapper's parameters must keep
   * that order. The !! reads throw if a column declared non-null in the mapper holds NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_070_491_842, arrayOf("competence"), driver, "Competence.sq",
      "selectAll",
      "SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE is_deleted = 0 ORDER BY family_id, order_index, name"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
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
   * Builds a Competence from the eleven columns in their SELECT order.
   */
  public fun selectAll(): Query<Competence> = selectAll { id, family_id, skill_id, name, description,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence(
      id,
      family_id,
      skill_id,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Soft-deleted rows are filtered out, so an id whose row has is_deleted = 1 yields no result
   * here; selectByIdAnyState still finds it.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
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
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The row's id is named id_ so it does not shadow the id argument.
   */
  public fun selectById(id: String): Query<Competence> = selectById(id) { id_, family_id, skill_id,
      name, description, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence(
      id_,
      family_id,
      skill_id,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Rows of one family that are not deleted, sorted by order_index and then by name, so rows with
   * equal order_index stay in a stable order.
   */
  public fun <T : Any> selectByFamily(family_id: String, mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByFamilyQuery(family_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByFamily(family_id: String): Query<Competence> = selectByFamily(family_id) {
      id, family_id_, skill_id, name, description, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Competence(
      id,
      family_id_,
      skill_id,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * skill_id may be null; a null argument matches rows that have no skill rather than matching
   * nothing.
   */
  public fun <T : Any> selectBySkill(skill_id: String?, mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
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
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectBySkill(skill_id: String?): Query<Competence> = selectBySkill(skill_id) { id,
      family_id, skill_id_, name, description, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Competence(
      id,
      family_id,
      skill_id_,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Does not filter on is_deleted, so soft deletions are returned too and still reach sync. A row
   * is dirty when synced_at is NULL or earlier than updated_at: updated_at 500 with synced_at 400
   * is returned, while synced_at 500 is not. No ORDER BY, so row order is not fixed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-2_046_800_205, arrayOf("competence"), driver, "Competence.sq",
      "selectDirty",
      "SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<Competence> = selectDirty { id, family_id, skill_id, name,
      description, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Competence(
      id,
      family_id,
      skill_id,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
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
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Competence> = selectByIdAnyState(id) { id_,
      family_id, skill_id, name, description, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Competence(
      id_,
      family_id,
      skill_id,
      name,
      description,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not in the column list, so a new row takes the
   * table's defaults for them.
   */
  public fun insert(
    id: String,
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indexes start at 0 and follow the order of the ? placeholders; the 8 must equal the
    // number of placeholders.
    driver.execute(96_097_820,
        """
        |INSERT INTO competence(id, family_id, skill_id, name, description, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, family_id)
          bindString(2, skill_id)
          bindString(3, name)
          bindString(4, description)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Runs after the statement, so listeners that re-query see the inserted row.
    notifyQueries(96_097_820) { emit ->
      emit("competence")
    }
  }

  /**
   * Parameters follow the placeholder order, with id last because it binds the WHERE clause.
   * is_deleted is not touched, so editing a soft-deleted row leaves it deleted. An id that matches
   * no row changes nothing, raises no error, and still notifies listeners.
   */
  public fun update(
    family_id: String,
    skill_id: String?,
    name: String,
    description: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(441_044_012,
        """
        |UPDATE competence
        |SET family_id = ?, skill_id = ?, name = ?, description = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, family_id)
          bindString(1, skill_id)
          bindString(2, name)
          bindString(3, description)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(441_044_012) { emit ->
      emit("competence")
    }
  }

  /**
   * Changes only order_index, but also sets updated_at, so a reordered row becomes dirty for
   * selectDirty.
   */
  public fun reorder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(2_115_647_992, """UPDATE competence SET order_index = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(2_115_647_992) { emit ->
      emit("competence")
    }
  }

  /**
   * The row stays in the table with is_deleted = 1. The regular selects hide it, while selectDirty
   * and selectByIdAnyState still return it. deleted_at is nullable, so a null argument marks the
   * row deleted with no deletion time.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-113_555_368, """UPDATE competence SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-113_555_368) { emit ->
      emit("competence")
    }
  }

  /**
   * Clears both deletion fields in one statement and sets updated_at, so the restored row is
   * picked up as dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(2_119_412_619, """UPDATE competence SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(2_119_412_619) { emit ->
      emit("competence")
    }
  }

  /**
   * updated_at is the value the caller read before syncing. If the row was edited meanwhile, for
   * example to updated_at 700 when 600 was read, the WHERE clause fails and the row stays dirty.
   * If it is still 600 and synced_at is set to 600, the row drops out of selectDirty, because 600
   * < 600 is false.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // Placeholder order here is synced_at, id, updated_at, which is why the parameters are
    // declared in that order.
    driver.execute(1_089_338_250, """UPDATE competence SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1_089_338_250) { emit ->
      emit("competence")
    }
  }

  /**
   * Listens on the whole "competence" key, not on one id, so every write in this class makes it
   * re-run, even writes to other rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("competence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("competence", listener = listener)
    }

    /**
     * id is bound again on every execute, so each run uses the value this query object was built
     * with.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_174_449_967,
        """
        |SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE id = ? AND is_deleted = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Competence.sq:selectById"
  }

  /**
   * Same listener wiring as SelectByIdQuery; only the filter and the sort order differ.
   */
  private inner class SelectByFamilyQuery<out T : Any>(
    public val family_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("competence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("competence", listener = listener)
    }

    /**
     * Sorts by order_index and then name; there is no family_id key in the sort because every row
     * shares the bound family.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(272_815_130,
        """
        |SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE family_id = ? AND is_deleted = 0 ORDER BY order_index, name
        """.trimMargin(), mapper, 1) {
      bindString(0, family_id)
    }

    override fun toString(): String = "Competence.sq:selectByFamily"
  }

  /**
   * Holds a nullable skill_id; that null decides which SQL text execute builds.
   */
  private inner class SelectBySkillQuery<out T : Any>(
    public val skill_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("competence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("competence", listener = listener)
    }

    /**
     * In SQL, "= NULL" never matches, so the operator becomes IS when skill_id is null and =
     * otherwise. Because the SQL text differs between the two cases, null is passed as the
     * statement identifier instead of one fixed number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE skill_id ${ if (skill_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY order_index, name
        """.trimMargin(), mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "Competence.sq:selectBySkill"
  }

  /**
   * No is_deleted filter, so this finds a row whatever its deletion state, such as one waiting for
   * restore or being synced.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("competence", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("competence", listener = listener)
    }

    /**
     * At most one row is expected, assuming id is unique in the table.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_477_836_298,
        """
        |SELECT competence.id, competence.family_id, competence.skill_id, competence.name, competence.description, competence.order_index, competence.created_at, competence.updated_at, competence.is_deleted, competence.deleted_at, competence.synced_at FROM competence WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Competence.sq:selectByIdAnyState"
  }
}
