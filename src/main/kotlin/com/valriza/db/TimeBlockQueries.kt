/*
 * Builds the SQLDelight reads and writes for the time_block table on one shared SqlDriver. Each
 * read comes in two overloads: one takes a mapper that receives the 13 columns read by position,
 * and a shorter one passes that mapper a lambda building a Time_block. Parameterised reads use
 * private inner Query classes that bind their arguments on every execution and listen on the
 * "time_block" key. Each write runs one statement and then emits "time_block" through
 * notifyQueries, which re-runs every live query listening on that key.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads and writes the time_block table (planned slots of a day). Every write notifies
 * "time_block", so every live Query on the table re-runs.
 */
public class TimeBlockQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Live blocks of every day, in day order then by start.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    day: String,
    start_min: Long,
    end_min: Long,
    title: String,
    item_id: String?,
    status: String,
    confirmed_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(623553411, arrayOf("time_block"), driver, "TimeBlock.sq", "selectAll", "SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE is_deleted = 0 ORDER BY day, start_min") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The lambda's parameters must keep the SELECT column order. Many neighbouring columns share a
   * type, so a swap would still compile and would silently put values in the wrong fields.
   */
  public fun selectAll(): Query<Time_block> = selectAll { id, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Never synced or changed since the last sync; soft-deleted rows are included so deletions are pushed too.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    day: String,
    start_min: Long,
    end_min: Long,
    title: String,
    item_id: String?,
    status: String,
    confirmed_at: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1686175121, arrayOf("time_block"), driver, "TimeBlock.sq", "selectDirty", "SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE synced_at IS NULL OR synced_at < updated_at") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The query has no ORDER BY, so the order of dirty rows is not fixed. A row counts as dirty when
   * synced_at is NULL or lower than updated_at. For example, synced_at 200 with updated_at 300 is
   * returned, while 300 with 300 is not.
   */
  public fun selectDirty(): Query<Time_block> = selectDirty { id, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live blocks of one day, earliest first.
   */
  public fun <T : Any> selectByDay(
    day: String,
    mapper: (
      id: String,
      day: String,
      start_min: Long,
      end_min: Long,
      title: String,
      item_id: String?,
      status: String,
      confirmed_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByDayQuery(day) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * day is matched by plain text equality. The argument must be written exactly as the row stores
   * it, in the 'YYYY-MM-DD' form the table declares, or nothing matches.
   */
  public fun selectByDay(day: String): Query<Time_block> = selectByDay(day) { id, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live blocks whose day lies between the two bounds (both included), by day then start.
   */
  public fun <T : Any> selectBetweenDays(
    day: String,
    day_: String,
    mapper: (
      id: String,
      day: String,
      start_min: Long,
      end_min: Long,
      title: String,
      item_id: String?,
      status: String,
      confirmed_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectBetweenDaysQuery(day, day_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The bounds are compared as text. This follows calendar order only because stored days are
   * fixed-width, zero-padded 'YYYY-MM-DD' strings. If day is greater than day_, the range is empty
   * and no rows come back.
   */
  public fun selectBetweenDays(day: String, day_: String): Query<Time_block> = selectBetweenDays(day, day_) { id, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * No row for a soft-deleted block.
   */
  public fun <T : Any> selectById(
    id: String,
    mapper: (
      id: String,
      day: String,
      start_min: Long,
      end_min: Long,
      title: String,
      item_id: String?,
      status: String,
      confirmed_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * The outer parameter id shadows the mapper's first argument, so the lambda names it id_. id is
   * the primary key, so the query yields zero or one row.
   */
  public fun selectById(id: String): Query<Time_block> = selectById(id) { id_, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id_,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Also returns a soft-deleted block.
   */
  public fun <T : Any> selectByIdAnyState(
    id: String,
    mapper: (
      id: String,
      day: String,
      start_min: Long,
      end_min: Long,
      title: String,
      item_id: String?,
      status: String,
      confirmed_at: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)
    )
  }

  /**
   * As in selectById, id_ avoids shadowing the id argument. This is the only id lookup that
   * returns a row whose is_deleted is 1.
   */
  public fun selectByIdAnyState(id: String): Query<Time_block> = selectByIdAnyState(id) { id_, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Time_block(
      id_,
      day,
      start_min,
      end_min,
      title,
      item_id,
      status,
      confirmed_at,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted, deleted_at and synced_at take the table defaults, so a new block is dirty.
   */
  public fun insert(
    id: String,
    day: String,
    start_min: Long,
    end_min: Long,
    title: String,
    item_id: String?,
    status: String,
    confirmed_at: Long?,
    created_at: Long,
    updated_at: Long,
  ) {
    // status is always bound from the argument, so the table's 'planned' default never applies on
    // this path. The first argument identifies the statement, so the driver can reuse its prepared
    // form. The 10 placeholders are bound from index 0.
    driver.execute(286493615, """INSERT INTO time_block(id, day, start_min, end_min, title, item_id, status, confirmed_at, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
          bindString(0, id)
          bindString(1, day)
          bindLong(2, start_min)
          bindLong(3, end_min)
          bindString(4, title)
          // A null item_id is bound as SQL NULL, which leaves the block unlinked.
          bindString(5, item_id)
          bindString(6, status)
          // A null confirmed_at is stored as NULL.
          bindLong(7, confirmed_at)
          bindLong(8, created_at)
          bindLong(9, updated_at)
        }
    // This runs after the statement succeeds and reaches every query registered on "time_block",
    // including queries for other days or ids. Inside a transaction opened on this Transacter,
    // SQLDelight holds the notification back until the transaction ends.
    notifyQueries(286493615) { emit ->
      emit("time_block")
    }
  }

  /**
   * Moves or resizes a block.
   */
  public fun updateSpan(
    start_min: Long,
    end_min: Long,
    updated_at: Long,
    id: String,
  ) {
    // The statement checks neither the 5-minute grid nor start_min < end_min. It has no is_deleted
    // filter, so it also moves a soft-deleted row and makes it dirty. An unknown id changes no row
    // and raises no error.
    driver.execute(-642898848, """UPDATE time_block SET start_min = ?, end_min = ?, updated_at = ? WHERE id = ?""", 4) {
          bindLong(0, start_min)
          bindLong(1, end_min)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(-642898848) { emit ->
      emit("time_block")
    }
  }

  /**
   * Renames a block.
   */
  public fun updateTitle(
    title: String,
    updated_at: Long,
    id: String,
  ) {
    // Like updateSpan, this also applies to soft-deleted rows. Moving updated_at forward is what
    // makes the rename show up in selectDirty.
    driver.execute(358314554, """UPDATE time_block SET title = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, title)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(358314554) { emit ->
      emit("time_block")
    }
  }

  /**
   * Sets the status chosen for one block.
   */
  public fun updateStatus(
    status: String,
    confirmed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Passing null for confirmed_at clears any earlier confirmation time.
    driver.execute(1733454196, """UPDATE time_block SET status = ?, confirmed_at = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, status)
          bindLong(1, confirmed_at)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1733454196) { emit ->
      emit("time_block")
    }
  }

  /**
   * Aligns the live blocks of a planner item on its state; blocks already in that status are left untouched, so they do not turn dirty.
   */
  public fun updateStatusByItem(
    status: String,
    confirmed_at: Long?,
    updated_at: Long,
    item_id: String?,
    status_: String,
  ) {
    // The skip described above holds only when status_ equals status. If they differ, rows already
    // in the new status are rewritten and turn dirty. A null item_id never matches, because
    // item_id = NULL is not true in SQL, so no row changes. For example, with target 'done', a
    // block already at 'done' keeps its updated_at and stays synced.
    driver.execute(-1309631199, """UPDATE time_block SET status = ?, confirmed_at = ?, updated_at = ? WHERE item_id = ? AND is_deleted = 0 AND status != ?""", 5) {
          bindString(0, status)
          bindLong(1, confirmed_at)
          bindLong(2, updated_at)
          bindString(3, item_id)
          bindString(4, status_)
        }
    notifyQueries(-1309631199) { emit ->
      emit("time_block")
    }
  }

  /**
   * created_at and synced_at are left as stored.
   */
  public fun updateFromRemote(
    day: String,
    start_min: Long,
    end_min: Long,
    title: String,
    item_id: String?,
    status: String,
    confirmed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Every field is overwritten with the remote values, and is_deleted and deleted_at are left
    // alone. synced_at is kept, so a remote updated_at greater than the stored synced_at leaves
    // the row dirty. For example, synced_at 200 and a remote updated_at 300 make selectDirty
    // return it.
    driver.execute(-2058291690, """UPDATE time_block SET day = ?, start_min = ?, end_min = ?, title = ?, item_id = ?, status = ?, confirmed_at = ?, updated_at = ? WHERE id = ?""", 9) {
          bindString(0, day)
          bindLong(1, start_min)
          bindLong(2, end_min)
          bindString(3, title)
          bindString(4, item_id)
          bindString(5, status)
          bindLong(6, confirmed_at)
          bindLong(7, updated_at)
          bindString(8, id)
        }
    notifyQueries(-2058291690) { emit ->
      emit("time_block")
    }
  }

  /**
   * Keeps the row and flags it; bumping updated_at makes the deletion dirty.
   */
  public fun softDelete(
    deletedAt: Long?,
    updated_at: Long,
    id: String,
  ) {
    // After this, selectAll, selectByDay, selectBetweenDays and selectById no longer return the
    // row. selectByIdAnyState and selectDirty still do. A null deletedAt marks the row deleted
    // without a deletion time.
    driver.execute(-961356594, """UPDATE time_block SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-961356594) { emit ->
      emit("time_block")
    }
  }

  /**
   * Clears the deletion and marks the row dirty again.
   */
  public fun restore(
    updatedAt: Long,
    id: String,
  ) {
    // deleted_at is reset to NULL. A restored row shows up again in all the live-only reads.
    driver.execute(213731328, """UPDATE time_block SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updatedAt)
          bindString(1, id)
        }
    notifyQueries(213731328) { emit ->
      emit("time_block")
    }
  }

  /**
   * Only marks the row synced if it was not edited after the pushed snapshot.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // updated_at is the snapshot value that was pushed. For example, pushing a row at updated_at
    // 100 and calling this with 100 marks it synced. If the row was edited to 150 in the meantime,
    // 150 <= 100 fails and the row stays dirty. Passing a null synced_at makes the row dirty
    // again.
    driver.execute(1877576430, """UPDATE time_block SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // The notification is sent even when the updated_at guard matched no row.
    notifyQueries(1877576430) { emit ->
      emit("time_block")
    }
  }

  /**
   * It is an inner class so it can reach the outer driver. day is captured when selectByDay is
   * called and rebound on each run.
   */
  private inner class SelectByDayQuery<out T : Any>(
    public val day: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is registered under the same key that every write emits, which is how writes
     * trigger a re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("time_block", listener = listener)
    }

    /**
     * This must mirror addListener's key, or a removed listener would keep receiving
     * notifications.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("time_block", listener = listener)
    }

    /**
     * This runs again on every execution and after each notification. Each time it binds the one
     * placeholder from the stored day.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1400233830, """SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE day = ? AND is_deleted = 0 ORDER BY start_min""", mapper, 1) {
      bindString(0, day)
    }

    /**
     * This text names the query, for example in logs, and has no effect on execution.
     */
    override fun toString(): String = "TimeBlock.sq:selectByDay"
  }

  /**
   * The two bounds are stored in the order given, lower first and then upper.
   */
  private inner class SelectBetweenDaysQuery<out T : Any>(
    public val day: String,
    public val day_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on the same key as the other reads, so any time_block write re-runs this range
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("time_block", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("time_block", listener = listener)
    }

    /**
     * Two placeholders, bound in SQL order: day >= ? first, then day <= ?.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1265750280, """SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE day >= ? AND day <= ? AND is_deleted = 0 ORDER BY day, start_min""", mapper, 2) {
      // Index 0 is the lower bound.
      bindString(0, day)
      // Index 1 is the upper bound. Swapping the two bindings would turn most ranges empty.
      bindString(1, day_)
    }

    override fun toString(): String = "TimeBlock.sq:selectBetweenDays"
  }

  /**
   * The id is captured when selectById is called, so later runs keep looking up that same id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any time_block write, even to another id, re-runs this lookup.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("time_block", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("time_block", listener = listener)
    }

    /**
     * The is_deleted = 0 condition is what makes a soft-deleted block disappear from this lookup.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(216181871, """SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      // The single placeholder is the id.
      bindString(0, id)
    }

    override fun toString(): String = "TimeBlock.sq:selectById"
  }

  /**
   * It has the same shape as SelectByIdQuery, without the live-row filter.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This registers on the same "time_block" key as the other reads.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("time_block", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("time_block", listener = listener)
    }

    /**
     * With no is_deleted condition, the lookup returns the row in either state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-998432564, """SELECT time_block.id, time_block.day, time_block.start_min, time_block.end_min, time_block.title, time_block.item_id, time_block.status, time_block.confirmed_at, time_block.created_at, time_block.updated_at, time_block.is_deleted, time_block.deleted_at, time_block.synced_at FROM time_block WHERE id = ?""", mapper, 1) {
      // The single placeholder is the id.
      bindString(0, id)
    }

    /**
     * This text names the query for debugging only.
     */
    override fun toString(): String = "TimeBlock.sq:selectByIdAnyState"
  }
}
