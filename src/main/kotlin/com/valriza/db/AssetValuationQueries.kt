/*
 * Reads and writes rows of the asset_valuation table through a SqlDriver and maps each result row
 * to a caller-chosen type or to Asset_valuation. Each read comes as a Query that reads its ten
 * columns by position in SELECT order, so the mapper arguments must keep that order. Every write
 * runs one statement and then calls notifyQueries for the "asset_valuation" key, which makes live
 * queries on that table re-run. Rows are soft-deleted through an is_deleted flag. The pair
 * updated_at and synced_at marks which rows still need syncing: selectDirty finds those rows, and
 * markSynced clears the mark.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits notifyQueries and transaction support from TransacterImpl. Every method here works on
 * the one driver that is passed in.
 */
public class AssetValuationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows with is_deleted set are left out. Because date is a String, DESC ordering compares the
   * stored text, not calendar values. Columns 0–3 and 5–7 are asserted non-null with !!, so a NULL
   * there throws while mapping. Columns 4, 8 and 9 go to the mapper as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_320_669_542, arrayOf("asset_valuation"), driver, "AssetValuation.sq",
      "selectAll",
      "SELECT asset_valuation.id, asset_valuation.asset_id, asset_valuation.date, asset_valuation.value, asset_valuation.note, asset_valuation.created_at, asset_valuation.updated_at, asset_valuation.is_deleted, asset_valuation.deleted_at, asset_valuation.synced_at FROM asset_valuation WHERE is_deleted = 0 ORDER BY date DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Passes each column to Asset_valuation in the same positional order as the mapper parameters.
   */
  public fun selectAll(): Query<Asset_valuation> = selectAll { id, asset_id, date, value, note,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Asset_valuation(
      id,
      asset_id,
      date,
      value,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Needs a parameter, so it is built on SelectByAssetQuery, which binds asset_id on each run,
   * instead of on the plain Query factory.
   */
  public fun <T : Any> selectByAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * The lambda names the column asset_id_ so it does not shadow the function's asset_id parameter.
   */
  public fun selectByAsset(asset_id: String): Query<Asset_valuation> = selectByAsset(asset_id) {
      id, asset_id_, date, value, note, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Asset_valuation(
      id,
      asset_id_,
      date,
      value,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * There is no is_deleted filter, so soft-deleted rows come back too and their deletion can be
   * synced. Example: updated_at 200 with synced_at 150 is dirty; synced_at 200 or NULL gives clean
   * and dirty respectively.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-2_145_386_869, arrayOf("asset_valuation"), driver, "AssetValuation.sq",
      "selectDirty",
      "SELECT asset_valuation.id, asset_valuation.asset_id, asset_valuation.date, asset_valuation.value, asset_valuation.note, asset_valuation.created_at, asset_valuation.updated_at, asset_valuation.is_deleted, asset_valuation.deleted_at, asset_valuation.synced_at FROM asset_valuation WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectDirty(): Query<Asset_valuation> = selectDirty { id, asset_id, date, value, note,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Asset_valuation(
      id,
      asset_id,
      date,
      value,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectAll and selectByAsset, this does not filter on is_deleted, so a soft-deleted row
   * is still found by its id.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Asset_valuation> = selectByIdAnyState(id) { id_,
      asset_id, date, value, note, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Asset_valuation(
      id_,
      asset_id,
      date,
      value,
      note,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * The column list leaves out is_deleted, deleted_at and synced_at, so this statement gives them
   * no value.
   */
  public fun insert(
    id: String,
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-732_815_548,
        """
    |INSERT INTO asset_valuation(id, asset_id, date, value, note, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
      // Bind indexes start at zero and follow the order of the ? placeholders in the SQL text.
      bindString(0, id)
      bindString(1, asset_id)
      bindString(2, date)
      bindLong(3, value)
      // Binds the nullable note as given, so a null note is stored as SQL NULL.
      bindString(4, note)
      bindLong(5, created_at)
      bindLong(6, updated_at)
    }
    // Uses the same identifier as the execute call. Listeners of every query on asset_valuation
    // are told to re-run, including the per-asset and per-id queries.
    notifyQueries(-732_815_548) { emit -> emit("asset_valuation") }
  }

  /**
   * Sets updated_at along with the delete flag, so the row is dirty again once updated_at is past
   * synced_at.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_225_114_240,
        """UPDATE asset_valuation SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
      bindLong(0, deleted_at)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-1_225_114_240) { emit -> emit("asset_valuation") }
  }

  /**
   * The updated_at <= ? guard keeps a newer local edit from being marked synced. Example: a sync
   * reads the row at updated_at 100, then an edit sets updated_at to 120. markSynced(t, id, 100)
   * then matches no row, and the row stays in selectDirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-22_220_622,
        """UPDATE asset_valuation SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
      bindLong(0, synced_at)
      bindString(1, id)
      bindLong(2, updated_at)
    }
    notifyQueries(-22_220_622) { emit -> emit("asset_valuation") }
  }

  /**
   * Clears the flag and deleted_at and sets updated_at, so the restore also shows up as dirty for
   * the next sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2_102_065_309,
        """UPDATE asset_valuation SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(-2_102_065_309) { emit -> emit("asset_valuation") }
  }

  /**
   * Leaves synced_at as it is, so a later updated_at makes the row dirty again. The id is the last
   * bind index because it comes last in the WHERE clause.
   */
  public fun update(
    asset_id: String,
    date: String,
    `value`: Long,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-387_869_356,
        """UPDATE asset_valuation SET asset_id = ?, date = ?, value = ?, note = ?, updated_at = ? WHERE id = ?""",
        6) {
      bindString(0, asset_id)
      bindString(1, date)
      bindLong(2, value)
      bindString(3, note)
      bindLong(4, updated_at)
      bindString(5, id)
    }
    notifyQueries(-387_869_356) { emit -> emit("asset_valuation") }
  }

  /**
   * Listeners are registered on the whole table key, not per asset, so a write to any valuation
   * row re-runs this query.
   */
  private inner class SelectByAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_valuation", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_valuation", listener = listener)
    }

    /**
     * Runs the SELECT again on each execute and binds the asset_id captured when the query was
     * made. Soft-deleted rows are left out, and results are sorted newest date first.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_494_704_814,
        """SELECT asset_valuation.id, asset_valuation.asset_id, asset_valuation.date, asset_valuation.value, asset_valuation.note, asset_valuation.created_at, asset_valuation.updated_at, asset_valuation.is_deleted, asset_valuation.deleted_at, asset_valuation.synced_at FROM asset_valuation WHERE asset_id = ? AND is_deleted = 0 ORDER BY date DESC""",
        mapper, 1) {
      bindString(0, asset_id)
    }

    public override fun toString(): String = "AssetValuation.sq:selectByAsset"
  }

  /**
   * Works the same way as SelectByAssetQuery, but binds a single row id and has no is_deleted or
   * ordering clause.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_valuation", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_valuation", listener = listener)
    }

    /**
     * Because id is matched with =, the result has at most as many rows as share that id.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_888_833_310,
        """SELECT asset_valuation.id, asset_valuation.asset_id, asset_valuation.date, asset_valuation.value, asset_valuation.note, asset_valuation.created_at, asset_valuation.updated_at, asset_valuation.is_deleted, asset_valuation.deleted_at, asset_valuation.synced_at FROM asset_valuation WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "AssetValuation.sq:selectByIdAnyState"
  }
}
