/*
 * Reads and writes rows of the asset table through a SqlDriver, mapping each row's sixteen columns
 * either into a caller's lambda or into an Asset. Reads return Query objects tied to the "asset"
 * table, and every write ends with notifyQueries for that table so live queries re-run. Deletion
 * is soft: softDelete and restore flip is_deleted, and selectAll hides deleted rows while
 * selectDirty and selectByIdAnyState return them too. Sync tracking rests on two timestamps: edits
 * set updated_at, selectDirty finds rows whose synced_at is null or older, and markSynced stamps
 * synced_at only if the row hasn't been edited past a given updated_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AssetQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by order_index and then by name to break ties.
   * Cursor indices follow the SELECT column order; columns read with !! (0–3 and 9–13) throw
   * NullPointerException while mapping if the database holds a null there, while the other seven
   * are passed through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    kind: String,
    currency: String,
    value_: Long?,
    purchase_price: Long?,
    acquired_date: String?,
    valued_at: String?,
    note: String?,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(158065875, arrayOf("asset"), driver, "Asset.sq", "selectAll", """
  |SELECT asset.id, asset.name, asset.kind, asset.currency, asset.value, asset.purchase_price, asset.acquired_date, asset.valued_at, asset.note, asset.archived, asset.order_index, asset.created_at, asset.updated_at, asset.is_deleted, asset.deleted_at, asset.synced_at FROM asset WHERE is_deleted = 0 ORDER BY order_index, name
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Builds each Asset positionally, so the Asset constructor's parameter order must match the
   * column order of the query.
   */
  public fun selectAll(): Query<Asset> = selectAll { id, name, kind, currency, value_,
      purchase_price, acquired_date, valued_at, note, archived, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Asset(
      id,
      name,
      kind,
      currency,
      value_,
      purchase_price,
      acquired_date,
      valued_at,
      note,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Picks rows never synced or edited since their last sync, with no is_deleted filter, so
   * soft-deleted rows are still reported and their deletion can be pushed. Example: synced_at 100
   * and updated_at 150 is dirty; synced_at 150 and updated_at 150 is not.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    kind: String,
    currency: String,
    value_: Long?,
    purchase_price: Long?,
    acquired_date: String?,
    valued_at: String?,
    note: String?,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1580141188, arrayOf("asset"), driver, "Asset.sq", "selectDirty", """
  |SELECT asset.id, asset.name, asset.kind, asset.currency, asset.value, asset.purchase_price, asset.acquired_date, asset.valued_at, asset.note, asset.archived, asset.order_index, asset.created_at, asset.updated_at, asset.is_deleted, asset.deleted_at, asset.synced_at FROM asset WHERE synced_at IS NULL OR synced_at < updated_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectDirty(): Query<Asset> = selectDirty { id, name, kind, currency, value_,
      purchase_price, acquired_date, valued_at, note, archived, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Asset(
      id,
      name,
      kind,
      currency,
      value_,
      purchase_price,
      acquired_date,
      valued_at,
      note,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Delegates to SelectByIdAnyStateQuery so the id is bound each time the query runs; deleted rows
   * are returned as well.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    kind: String,
    currency: String,
    value_: Long?,
    purchase_price: Long?,
    acquired_date: String?,
    valued_at: String?,
    note: String?,
    archived: Long,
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
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not clash with the function's own id
   * parameter.
   */
  public fun selectByIdAnyState(id: String): Query<Asset> = selectByIdAnyState(id) { id_, name,
      kind, currency, value_, purchase_price, acquired_date, valued_at, note, archived,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Asset(
      id_,
      name,
      kind,
      currency,
      value_,
      purchase_price,
      acquired_date,
      valued_at,
      note,
      archived,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  public fun insert(
    id: String,
    name: String,
    kind: String,
    currency: String,
    value_: Long?,
    purchase_price: Long?,
    acquired_date: String?,
    valued_at: String?,
    note: String?,
    archived: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Binding indices are zero-based and follow the column list; is_deleted, deleted_at and
    // synced_at are not in the list, so the new row gets whatever the table assigns to them.
    driver.execute(1462221739, """
        |INSERT INTO asset(id, name, kind, currency, value, purchase_price, acquired_date, valued_at, note, archived, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, kind)
          bindString(3, currency)
          bindLong(4, value_)
          bindLong(5, purchase_price)
          bindString(6, acquired_date)
          bindString(7, valued_at)
          bindString(8, note)
          bindLong(9, archived)
          bindLong(10, order_index)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Emitting "asset" makes every Query listening on that table refetch.
    notifyQueries(1462221739) { emit -> emit("asset") }
  }

  public fun update(
    name: String,
    kind: String,
    currency: String,
    value_: Long?,
    purchase_price: Long?,
    acquired_date: String?,
    valued_at: String?,
    note: String?,
    archived: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // synced_at is left as is, so the caller's updated_at decides whether the edit counts as
    // dirty. Example: with synced_at 100, an update_at of 150 puts the row in selectDirty, while
    // 90 leaves it out and the edit would not be picked up for sync.
    driver.execute(1807167931, """
        |UPDATE asset
        |SET name = ?, kind = ?, currency = ?, value = ?, purchase_price = ?, acquired_date = ?, valued_at = ?, note = ?, archived = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, name)
          bindString(1, kind)
          bindString(2, currency)
          bindLong(3, value_)
          bindLong(4, purchase_price)
          bindString(5, acquired_date)
          bindString(6, valued_at)
          bindString(7, note)
          bindLong(8, archived)
          bindLong(9, order_index)
          bindLong(10, updated_at)
          // id is bound last because it fills the WHERE placeholder; the row count returned by
          // execute is discarded, so an unknown id changes nothing and raises no error.
          bindString(11, id)
        }
    notifyQueries(1807167931) { emit -> emit("asset") }
  }

  public fun updateValue(
    value_: Long?,
    valued_at: String?,
    updated_at: Long,
    id: String,
  ) {
    // Touches only the valuation columns and updated_at; name, kind, note and the other fields
    // keep their stored values.
    driver.execute(807619702, """UPDATE asset SET value = ?, valued_at = ?, updated_at = ? WHERE id = ?""", 4) {
          bindLong(0, value_)
          bindString(1, valued_at)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(807619702) { emit -> emit("asset") }
  }

  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // The row stays in the table: it drops out of selectAll, but the new updated_at makes it
    // appear in selectDirty until marked synced.
    driver.execute(1666010727, """UPDATE asset SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1666010727) { emit -> emit("asset") }
  }

  public fun restore(updated_at: Long, id: String) {
    // Clears deleted_at along with the flag, and the new updated_at makes the restore itself dirty
    // for sync.
    driver.execute(1519581148, """UPDATE asset SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1519581148) { emit -> emit("asset") }
  }

  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at guard skips rows edited after the caller's snapshot. Example: sync reads a
    // row at updated_at 200, a local edit sets it to 250, then markSynced(300, id, 200) matches
    // nothing, so the row stays dirty and the newer edit is sent next time.
    driver.execute(-1426062951, """UPDATE asset SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1426062951) { emit -> emit("asset") }
  }

  /**
   * Holds the id so execute can rebind it on each run; listeners are registered on the whole
   * "asset" table, so a write to any asset row triggers a refetch, not just writes to this id.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("asset", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("asset", listener = listener)
    }

    /**
     * Runs the query with a single parameter, binding the stored id at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(714639621, """
    |SELECT asset.id, asset.name, asset.kind, asset.currency, asset.value, asset.purchase_price, asset.acquired_date, asset.valued_at, asset.note, asset.archived, asset.order_index, asset.created_at, asset.updated_at, asset.is_deleted, asset.deleted_at, asset.synced_at FROM asset WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Names the query by source file and label for logs and debugging output.
     */
    override fun toString(): String = "Asset.sq:selectByIdAnyState"
  }
}
