/*
 * Runs typed reads and writes on the finance_account table through a SqlDriver. Each read comes in
 * two forms: a generic one that passes the 17 columns, in SELECT order, to a caller's mapper, and
 * a second one that passes a mapper building Finance_account. Every write runs one statement and
 * then calls notifyQueries with the table name finance_account, so any live Query registered on
 * that table re-runs. Sync state lives in two columns: a row counts as dirty while synced_at is
 * null or older than updated_at, and markSynced only stamps a row whose updated_at has not moved
 * past the value it is given. The is_deleted flag hides rows from selectAll and selectById but not
 * from selectByIdAnyState or selectDirty.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl provides the transaction support and the notifyQueries call that every
 * write method here relies on.
 */
public class FinanceAccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_deleted = 0, sorted by order_index with name breaking ties. Cursor
   * indexes 0 to 16 follow the SELECT list order. Columns read with !! are treated as non-null, so
   * a NULL in one of them, for example balance, throws while mapping. Only bank, last4, the two
   * thresholds, deleted_at and synced_at may be null. The query listens on finance_account, so any
   * write below makes it re-run.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_639_743_016, arrayOf("finance_account"), driver, "FinanceAccount.sq",
      "selectAll", """
  |SELECT finance_account.id, finance_account.name, finance_account.type, finance_account.currency, finance_account.balance, finance_account.icon, finance_account.color, finance_account.bank, finance_account.last4, finance_account.low_threshold, finance_account.high_threshold, finance_account.order_index, finance_account.created_at, finance_account.updated_at, finance_account.is_deleted, finance_account.deleted_at, finance_account.synced_at FROM finance_account WHERE is_deleted = 0 ORDER BY order_index, name
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Builds Finance_account from each row by passing its constructor as the mapper, with arguments
   * in the same column order.
   */
  public fun selectAll(): Query<Finance_account> = selectAll { id, name, type, currency, balance,
      icon, color, bank, last4, low_threshold, high_threshold, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Finance_account(
      id,
      name,
      type,
      currency,
      balance,
      icon,
      color,
      bank,
      last4,
      low_threshold,
      high_threshold,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Binds id each time the query runs, through SelectByIdQuery, and skips soft-deleted rows. The
   * result is empty if the id is absent or the row has is_deleted set.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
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
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * The lambda names the column id_ so it does not shadow the id parameter. Because of WHERE id =
   * ?, both always hold the same value.
   */
  public fun selectById(id: String): Query<Finance_account> = selectById(id) { id_, name, type,
      currency, balance, icon, color, bank, last4, low_threshold, high_threshold, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Finance_account(
      id_,
      name,
      type,
      currency,
      balance,
      icon,
      color,
      bank,
      last4,
      low_threshold,
      high_threshold,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Picks rows that were never synced (synced_at NULL) or were changed after their last sync. For
   * example, updated_at 200 with synced_at 150 is dirty, while synced_at 200 is not. Soft-deleted
   * rows are not filtered out, so a softDelete, which bumps updated_at, shows up here. There is no
   * ORDER BY, so the row order is not fixed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(462_649_929, arrayOf("finance_account"), driver, "FinanceAccount.sq",
      "selectDirty", """
  |SELECT finance_account.id, finance_account.name, finance_account.type, finance_account.currency, finance_account.balance, finance_account.icon, finance_account.color, finance_account.bank, finance_account.last4, finance_account.low_threshold, finance_account.high_threshold, finance_account.order_index, finance_account.created_at, finance_account.updated_at, finance_account.is_deleted, finance_account.deleted_at, finance_account.synced_at FROM finance_account WHERE synced_at IS NULL OR synced_at < updated_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Same rows as the generic selectDirty, each mapped to Finance_account.
   */
  public fun selectDirty(): Query<Finance_account> = selectDirty { id, name, type, currency, balance,
      icon, color, bank, last4, low_threshold, high_threshold, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Finance_account(
      id,
      name,
      type,
      currency,
      balance,
      icon,
      color,
      bank,
      last4,
      low_threshold,
      high_threshold,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Works like selectById but has no is_deleted filter, so it also returns soft-deleted rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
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
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Finance_account> = selectByIdAnyState(id) { id_,
      name, type, currency, balance, icon, color, bank, last4, low_threshold, high_threshold,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Finance_account(
      id_,
      name,
      type,
      currency,
      balance,
      icon,
      color,
      bank,
      last4,
      low_threshold,
      high_threshold,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Writes 14 columns. is_deleted, deleted_at and synced_at are left out of the column list, so
   * they take whatever the table defines for them.
   */
  public fun insert(
    id: String,
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The 14 passed here is the number of placeholders. The leading integer identifies the
    // statement and is reused in the notifyQueries call below.
    driver.execute(-1_561_082_682,
        """
        |INSERT INTO finance_account(id, name, type, currency, balance, icon, color, bank, last4, low_threshold, high_threshold, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, type)
          bindString(3, currency)
          bindLong(4, balance)
          bindString(5, icon)
          bindString(6, color)
          // bank, last4 and the thresholds are nullable, and a null value binds SQL NULL.
          bindString(7, bank)
          bindString(8, last4)
          bindLong(9, low_threshold)
          bindLong(10, high_threshold)
          bindLong(11, order_index)
          bindLong(12, created_at)
          bindLong(13, updated_at)
        }
    // Emitting finance_account makes every Query listening on that table, including the selects
    // above, re-run.
    notifyQueries(-1_561_082_682) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Local edit. It leaves balance, is_deleted and synced_at alone and sets updated_at, so the row
   * becomes dirty once updated_at exceeds synced_at. id is the last parameter because the WHERE
   * placeholder comes last. If no row has this id, nothing changes and no error is raised.
   */
  public fun update(
    name: String,
    type: String,
    currency: String,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_216_136_490,
        """
        |UPDATE finance_account
        |SET name = ?, type = ?, currency = ?, icon = ?, color = ?, bank = ?, last4 = ?, low_threshold = ?, high_threshold = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, name)
          bindString(1, type)
          bindString(2, currency)
          bindString(3, icon)
          bindString(4, color)
          bindString(5, bank)
          bindString(6, last4)
          bindLong(7, low_threshold)
          bindLong(8, high_threshold)
          bindLong(9, order_index)
          bindLong(10, updated_at)
          bindString(11, id)
        }
    notifyQueries(-1_216_136_490) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Same as update but also overwrites balance with the given value. It does not touch synced_at,
   * so if the given updated_at is later than the stored synced_at, selectDirty will list the row
   * until markSynced runs.
   */
  public fun updateFromRemote(
    name: String,
    type: String,
    currency: String,
    balance: Long,
    icon: String,
    color: String,
    bank: String?,
    last4: String?,
    low_threshold: Long?,
    high_threshold: Long?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_403_512_826,
        """
        |UPDATE finance_account
        |SET name = ?, type = ?, currency = ?, balance = ?, icon = ?, color = ?, bank = ?, last4 = ?, low_threshold = ?, high_threshold = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 13) {
          bindString(0, name)
          bindString(1, type)
          bindString(2, currency)
          bindLong(3, balance)
          bindString(4, icon)
          bindString(5, color)
          bindString(6, bank)
          bindString(7, last4)
          bindLong(8, low_threshold)
          bindLong(9, high_threshold)
          bindLong(10, order_index)
          bindLong(11, updated_at)
          bindString(12, id)
        }
    notifyQueries(-1_403_512_826) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Sets balance to an absolute value, replacing the stored one.
   */
  public fun updateBalance(
    balance: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-2_004_611_290, """UPDATE finance_account SET balance = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, balance)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-2_004_611_290) { emit ->
      emit("finance_account")
    }
  }

  /**
   * The balance parameter here is a delta added inside SQL. A stored 5000 with -1200 becomes 3800.
   * Because the sum is done in one UPDATE, no separate read is needed.
   */
  public fun adjustBalance(
    balance: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1_627_781_728,
        """UPDATE finance_account SET balance = balance + ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, balance)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1_627_781_728) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Keeps the row but sets is_deleted, so selectAll and selectById stop returning it. The
   * updated_at change lets selectDirty pick it up. A null deleted_at binds NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1_768_509_954,
        """UPDATE finance_account SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1_768_509_954) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Reverses softDelete by clearing the flag and deleted_at. It bumps updated_at so the row is
   * dirty again.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2_008_542_687,
        """UPDATE finance_account SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-2_008_542_687) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Removes the row outright, so it can no longer appear in any select here, selectDirty included.
   */
  public fun hardDelete(id: String) {
    driver.execute(1_588_447_747, """DELETE FROM finance_account WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(1_588_447_747) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Stamps synced_at only if the row's updated_at is at most the given updated_at. Example: a row
   * is pushed at updated_at 100 and edited to 120 before the call. markSynced(130, id, 100) then
   * matches nothing, so the row stays dirty and the edit is not marked as synced.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The method's parameter order (synced_at, id, updated_at) follows the placeholder order in
    // the SQL.
    driver.execute(-1_323_563_724,
        """UPDATE finance_account SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1_323_563_724) { emit ->
      emit("finance_account")
    }
  }

  /**
   * Holds the id so that each execution binds it again. It registers listeners on the whole
   * finance_account table, so a write to any row, not just this id, triggers a re-run.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("finance_account", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("finance_account", listener = listener)
    }

    /**
     * Called each time the query is executed. It runs the SELECT with the is_deleted = 0 filter
     * and binds id as the only parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(707_615_355, """
    |SELECT finance_account.id, finance_account.name, finance_account.type, finance_account.currency, finance_account.balance, finance_account.icon, finance_account.color, finance_account.bank, finance_account.last4, finance_account.low_threshold, finance_account.high_threshold, finance_account.order_index, finance_account.created_at, finance_account.updated_at, finance_account.is_deleted, finance_account.deleted_at, finance_account.synced_at FROM finance_account WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the .sq file and query label when the query is printed.
     */
    override fun toString(): String = "FinanceAccount.sq:selectById"
  }

  /**
   * Same listener and binding setup as SelectByIdQuery, but its SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("finance_account", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("finance_account", listener = listener)
    }

    /**
     * Filters only on id, so a soft-deleted row is still returned here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-412_040_800, """
    |SELECT finance_account.id, finance_account.name, finance_account.type, finance_account.currency, finance_account.balance, finance_account.icon, finance_account.color, finance_account.bank, finance_account.last4, finance_account.low_threshold, finance_account.high_threshold, finance_account.order_index, finance_account.created_at, finance_account.updated_at, finance_account.is_deleted, finance_account.deleted_at, finance_account.synced_at FROM finance_account WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "FinanceAccount.sq:selectByIdAnyState"
  }
}
