/*
 * Wraps a database driver to read and write rows of the relation_vault table, which hold a wrapped
 * key, a kdf string, timestamps, a soft-delete flag and a sync time. Each read returns a Query
 * whose listeners are registered on the "relation_vault" table name. Each write runs one statement
 * and then notifies that table name, so live queries re-run after any change. Edits raise
 * updated_at, selectDirty returns rows whose synced_at lags behind it, and markSynced clears that
 * state only when the row has not changed since the push.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class RelationVaultQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Leaves out soft-deleted rows and sorts by created_at with id as tie-breaker, so rows created
   * at the same time keep a fixed order. Columns 0 to 5 are asserted non-null, while deleted_at
   * and synced_at may come back null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    wrapped_key: String,
    kdf: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_326_627_821, arrayOf("relation_vault"), driver, "RelationVault.sq",
      "selectAll",
      "SELECT relation_vault.id, relation_vault.wrapped_key, relation_vault.kdf, relation_vault.created_at, relation_vault.updated_at, relation_vault.is_deleted, relation_vault.deleted_at, relation_vault.synced_at FROM relation_vault WHERE is_deleted = 0 ORDER BY created_at, id")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectAll(): Query<Relation_vault> = selectAll { id, wrapped_key, kdf, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Relation_vault(
      id,
      wrapped_key,
      kdf,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Ignores is_deleted, so soft-deleted rows are found as well, for example before a restore.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    wrapped_key: String,
    kdf: String,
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
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  /**
   * The lambda names its first value id_ so it does not shadow the id parameter.
   */
  public fun selectByIdAnyState(id: String): Query<Relation_vault> = selectByIdAnyState(id) {
      id_, wrapped_key, kdf, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Relation_vault(
      id_,
      wrapped_key,
      kdf,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Soft-deleted rows are not excluded, so deletions show up as dirty too. Example: updated_at 200
   * with synced_at 150 or NULL is dirty, while synced_at 200 is not.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    wrapped_key: String,
    kdf: String,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-713_260_258, arrayOf("relation_vault"), driver, "RelationVault.sq",
      "selectDirty",
      "SELECT relation_vault.id, relation_vault.wrapped_key, relation_vault.kdf, relation_vault.created_at, relation_vault.updated_at, relation_vault.is_deleted, relation_vault.deleted_at, relation_vault.synced_at FROM relation_vault WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectDirty(): Query<Relation_vault> = selectDirty { id, wrapped_key, kdf, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Relation_vault(
      id,
      wrapped_key,
      kdf,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at are not set by this statement.
   */
  public fun insert(
    id: String,
    wrapped_key: String,
    kdf: String,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(786_680_529,
        """INSERT INTO relation_vault(id, wrapped_key, kdf, created_at, updated_at) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindString(0, id)
          bindString(1, wrapped_key)
          bindString(2, kdf)
          bindLong(3, created_at)
          bindLong(4, updated_at)
        }
    // Emitting the table name makes every query listening on relation_vault re-run.
    notifyQueries(786_680_529) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * Setting updated_at makes the row dirty again for selectDirty until markSynced catches up.
   */
  public fun rewrap(
    wrapped_key: String,
    kdf: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_036_162_325,
        """UPDATE relation_vault SET wrapped_key = ?, kdf = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, wrapped_key)
          bindString(1, kdf)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1_036_162_325) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * The row stays in the table and only drops out of selectAll. A null deleted_at is written as
   * SQL NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-763_274_611,
        """UPDATE relation_vault SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-763_274_611) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * Runs the same SQL as rewrap under its own statement identifier. Like rewrap, it leaves
   * synced_at unchanged.
   */
  public fun updateFromRemote(
    wrapped_key: String,
    kdf: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-833_860_527,
        """UPDATE relation_vault SET wrapped_key = ?, kdf = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, wrapped_key)
          bindString(1, kdf)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-833_860_527) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * Clears both deletion columns and bumps updated_at, so the restore itself becomes dirty.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(2_052_640_118,
        """UPDATE relation_vault SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(2_052_640_118) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * The caller passes the updated_at value it pushed. If the row was edited in the meantime, it
   * does not match and stays dirty. Example: pushed at 100, local edit sets 120, 120 <= 100 fails,
   * so synced_at is kept.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(439_619_007,
        """UPDATE relation_vault SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(439_619_007) { emit ->
          emit("relation_vault")
        }
  }

  /**
   * Holds the bound id so that each run of execute can bind it. Listeners are keyed on the table,
   * not the id, so writes to any row trigger a refresh.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("relation_vault", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("relation_vault", listener = listener)
    }

    /**
     * id is bound at index 0 on every run, so re-runs after notifications reuse the same id.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_562_971_947,
        """SELECT relation_vault.id, relation_vault.wrapped_key, relation_vault.kdf, relation_vault.created_at, relation_vault.updated_at, relation_vault.is_deleted, relation_vault.deleted_at, relation_vault.synced_at FROM relation_vault WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "RelationVault.sq:selectByIdAnyState"
  }
}
