/*
 * Reads and writes rows of the portfolio_piece table through a SqlDriver, and maps each 18-column
 * result row into either a caller-supplied mapper or a Portfolio_piece. Every read returns a Query
 * that listens on the "portfolio_piece" table key. Every write runs one statement and then calls
 * notifyQueries with that same key, so live queries re-run after any insert, edit, soft delete,
 * restore or sync mark. Rows with is_deleted = 1 are hidden from selectAll, selectById and
 * selectByProject, but selectByIdAnyState and selectDirty still return them. Sync tracking
 * compares synced_at with updated_at: every write except markSynced sets updated_at, and
 * markSynced stamps a row only while its updated_at has not passed the value the caller supplies.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which provides notifyQueries for the write methods and transaction
 * support for callers. Every read method depends on the SELECT column order (id first, synced_at
 * eighteenth) matching the cursor indexes 0 to 17.
 */
public class PortfolioPieceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so a mapper argument lines up with a SELECT column only while
   * both orders stay the same. The values unwrapped with !! (id, title, body, status, and pinned
   * through is_deleted) throw NullPointerException if the database hands back NULL. Rows sort by
   * pinned descending, then order_index ascending, then newest updated_at first. For example, a
   * row with pinned 1 and order_index 5 comes before a row with pinned 0 and order_index 0.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(691564325, arrayOf("portfolio_piece"), driver, "PortfolioPiece.sq",
      "selectAll",
      "SELECT portfolio_piece.id, portfolio_piece.title, portfolio_piece.subtitle, portfolio_piece.body, portfolio_piece.links, portfolio_piece.images, portfolio_piece.date_start, portfolio_piece.date_end, portfolio_piece.project_id, portfolio_piece.step_id, portfolio_piece.status, portfolio_piece.pinned, portfolio_piece.order_index, portfolio_piece.created_at, portfolio_piece.updated_at, portfolio_piece.is_deleted, portfolio_piece.deleted_at, portfolio_piece.synced_at FROM portfolio_piece WHERE is_deleted = 0 ORDER BY pinned DESC, order_index, updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Passes the mapper arguments straight into Portfolio_piece in column order.
   */
  public fun selectAll(): Query<Portfolio_piece> = selectAll { id, title, subtitle, body, links,
      images, date_start, date_end, project_id, step_id, status, pinned, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece(
      id,
      title,
      subtitle,
      body,
      links,
      images,
      date_start,
      date_end,
      project_id,
      step_id,
      status,
      pinned,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches the id and also requires is_deleted = 0, so a soft-deleted piece yields no row here,
   * just as an unknown id does.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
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
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * The lambda names its first parameter id_ so the row's id does not clash with the outer id
   * argument.
   */
  public fun selectById(id: String): Query<Portfolio_piece> = selectById(id) { id_, title, subtitle,
      body, links, images, date_start, date_end, project_id, step_id, status, pinned, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece(
      id_,
      title,
      subtitle,
      body,
      links,
      images,
      date_start,
      date_end,
      project_id,
      step_id,
      status,
      pinned,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * A null project_id is valid. SelectByProjectQuery turns it into an IS comparison, so null
   * selects the pieces that have no project rather than matching nothing.
   */
  public fun <T : Any> selectByProject(project_id: String?, mapper: (
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByProjectQuery(project_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * project_id_ keeps the row value apart from the project_id argument that chose the rows.
   */
  public fun selectByProject(project_id: String?): Query<Portfolio_piece> =
      selectByProject(project_id) { id, title, subtitle, body, links, images, date_start, date_end,
      project_id_, step_id, status, pinned, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Portfolio_piece(
      id,
      title,
      subtitle,
      body,
      links,
      images,
      date_start,
      date_end,
      project_id_,
      step_id,
      status,
      pinned,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selects rows that were never synced (synced_at NULL) or were changed after their last sync.
   * For example, updated_at 200 with synced_at 150 is dirty, and synced_at 200 is clean.
   * Soft-deleted rows are not filtered out, so deletions show up here too. With no ORDER BY, the
   * row order is whatever SQLite produces.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1123923882, arrayOf("portfolio_piece"), driver, "PortfolioPiece.sq",
      "selectDirty",
      "SELECT portfolio_piece.id, portfolio_piece.title, portfolio_piece.subtitle, portfolio_piece.body, portfolio_piece.links, portfolio_piece.images, portfolio_piece.date_start, portfolio_piece.date_end, portfolio_piece.project_id, portfolio_piece.step_id, portfolio_piece.status, portfolio_piece.pinned, portfolio_piece.order_index, portfolio_piece.created_at, portfolio_piece.updated_at, portfolio_piece.is_deleted, portfolio_piece.deleted_at, portfolio_piece.synced_at FROM portfolio_piece WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Maps each dirty row into a Portfolio_piece in column order.
   */
  public fun selectDirty(): Query<Portfolio_piece> = selectDirty { id, title, subtitle, body, links,
      images, date_start, date_end, project_id, step_id, status, pinned, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece(
      id,
      title,
      subtitle,
      body,
      links,
      images,
      date_start,
      date_end,
      project_id,
      step_id,
      status,
      pinned,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same lookup as selectById but without the is_deleted filter, so it returns the row whether or
   * not it has been soft-deleted.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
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
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16),
      cursor.getLong(17)
    )
  }

  /**
   * Builds a Portfolio_piece from the row, using id_ for the row's own id.
   */
  public fun selectByIdAnyState(id: String): Query<Portfolio_piece> =
      selectByIdAnyState(id) { id_, title, subtitle, body, links, images, date_start, date_end,
      project_id, step_id, status, pinned, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Portfolio_piece(
      id_,
      title,
      subtitle,
      body,
      links,
      images,
      date_start,
      date_end,
      project_id,
      step_id,
      status,
      pinned,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Sets fifteen columns. is_deleted, deleted_at and synced_at are not written, so they take
   * whatever the table supplies for them.
   */
  public fun insert(
    id: String,
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indexes are zero-based and must follow the order of the ? placeholders. The final 15 is
    // the placeholder count.
    driver.execute(1228251801, """
        |INSERT INTO portfolio_piece(id, title, subtitle, body, links, images, date_start, date_end, project_id, step_id, status, pinned, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, title)
          bindString(2, subtitle)
          bindString(3, body)
          bindString(4, links)
          bindString(5, images)
          bindString(6, date_start)
          bindString(7, date_end)
          bindString(8, project_id)
          bindString(9, step_id)
          bindString(10, status)
          bindLong(11, pinned)
          bindLong(12, order_index)
          bindLong(13, created_at)
          bindLong(14, updated_at)
        }
    // Runs after the statement so that listening queries re-read the table with the new row in it.
    notifyQueries(1228251801) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * id comes last because it binds the WHERE placeholder after the thirteen SET values.
   * created_at, is_deleted, deleted_at and synced_at are left alone. If the id matches no row,
   * nothing changes, but listeners are still notified.
   */
  public fun update(
    title: String,
    subtitle: String?,
    body: String,
    links: String?,
    images: String?,
    date_start: String?,
    date_end: String?,
    project_id: String?,
    step_id: String?,
    status: String,
    pinned: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Fourteen placeholders: thirteen SET values plus the id.
    driver.execute(1573197993, """
        |UPDATE portfolio_piece
        |SET title = ?, subtitle = ?, body = ?, links = ?, images = ?, date_start = ?, date_end = ?, project_id = ?, step_id = ?, status = ?, pinned = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 14) {
          bindString(0, title)
          bindString(1, subtitle)
          bindString(2, body)
          bindString(3, links)
          bindString(4, images)
          bindString(5, date_start)
          bindString(6, date_end)
          bindString(7, project_id)
          bindString(8, step_id)
          bindString(9, status)
          bindLong(10, pinned)
          bindLong(11, order_index)
          bindLong(12, updated_at)
          bindString(13, id)
        }
    notifyQueries(1573197993) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * Also sets updated_at, so once that value exceeds synced_at the row shows up in selectDirty
   * again.
   */
  public fun setStatus(
    status: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1298482412,
        """UPDATE portfolio_piece SET status = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, status)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1298482412) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * selectAll sorts pinned descending, so any larger value ranks above a smaller one, not just 1
   * above 0.
   */
  public fun setPinned(
    pinned: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1394147590,
        """UPDATE portfolio_piece SET pinned = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, pinned)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1394147590) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * Changes the index of one row only. Other rows are not shifted, so the caller has to keep the
   * sequence consistent. When two rows share an index, selectAll breaks the tie by updated_at, but
   * selectByProject has no tie-breaker.
   */
  public fun reorder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1442284261,
        """UPDATE portfolio_piece SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1442284261) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * The row stays in the table with is_deleted = 1. A null deleted_at is bound as SQL NULL.
   * Because updated_at moves forward, the deletion becomes dirty for syncing.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1024593493,
        """UPDATE portfolio_piece SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1024593493) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * Clears the deletion flag and its timestamp and sets updated_at, so the restored row is visible
   * again and counts as a change to sync.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-1438519634,
        """UPDATE portfolio_piece SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1438519634) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * The updated_at guard keeps a sync from hiding later edits. Suppose a row was pushed while its
   * updated_at was 100, and a local edit has since raised it to 120. Then markSynced(…, id, 100)
   * matches nothing and the row stays dirty. With no edit, synced_at is stamped, and a value of
   * 100 or more makes the row clean. Passing null makes it dirty again.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The bind order is synced_at, id, updated_at, which matches the placeholders.
    driver.execute(-2067480185,
        """UPDATE portfolio_piece SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-2067480185) { emit ->
      emit("portfolio_piece")
    }
  }

  /**
   * Keeps the id so that every execution binds it again. Listeners are registered on the driver
   * under the same table key the write methods notify, which is how those writes reach this query.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("portfolio_piece", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("portfolio_piece", listener = listener)
    }

    /**
     * Re-runs the lookup each time it executes. A result is found only for a row that is not
     * soft-deleted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-36301106,
        """SELECT portfolio_piece.id, portfolio_piece.title, portfolio_piece.subtitle, portfolio_piece.body, portfolio_piece.links, portfolio_piece.images, portfolio_piece.date_start, portfolio_piece.date_end, portfolio_piece.project_id, portfolio_piece.step_id, portfolio_piece.status, portfolio_piece.pinned, portfolio_piece.order_index, portfolio_piece.created_at, portfolio_piece.updated_at, portfolio_piece.is_deleted, portfolio_piece.deleted_at, portfolio_piece.synced_at FROM portfolio_piece WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the query a readable name made of the file and label.
     */
    override fun toString(): String = "PortfolioPiece.sq:selectById"
  }

  /**
   * Keeps the nullable project_id that decides both the SQL text and the bound value.
   */
  private inner class SelectByProjectQuery<out T : Any>(
    public val project_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("portfolio_piece", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("portfolio_piece", listener = listener)
    }

    /**
     * In SQL, "= NULL" never matches, so a null project_id switches the comparison to IS. For
     * example, null yields "project_id IS ?" bound to NULL, which matches unassigned pieces.
     * Because the text changes with the argument, no statement identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT portfolio_piece.id, portfolio_piece.title, portfolio_piece.subtitle, portfolio_piece.body, portfolio_piece.links, portfolio_piece.images, portfolio_piece.date_start, portfolio_piece.date_end, portfolio_piece.project_id, portfolio_piece.step_id, portfolio_piece.status, portfolio_piece.pinned, portfolio_piece.order_index, portfolio_piece.created_at, portfolio_piece.updated_at, portfolio_piece.is_deleted, portfolio_piece.deleted_at, portfolio_piece.synced_at FROM portfolio_piece WHERE project_id ${ if (project_id == null) "IS" else "=" } ? AND is_deleted = 0 ORDER BY order_index""",
        mapper, 1) {
      bindString(0, project_id)
    }

    override fun toString(): String = "PortfolioPiece.sq:selectByProject"
  }

  /**
   * Like SelectByIdQuery, but its SQL ignores the deletion flag.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("portfolio_piece", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("portfolio_piece", listener = listener)
    }

    /**
     * The only filter is id, so soft-deleted rows are returned with is_deleted set and deleted_at
     * as stored.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-422741261,
        """SELECT portfolio_piece.id, portfolio_piece.title, portfolio_piece.subtitle, portfolio_piece.body, portfolio_piece.links, portfolio_piece.images, portfolio_piece.date_start, portfolio_piece.date_end, portfolio_piece.project_id, portfolio_piece.step_id, portfolio_piece.status, portfolio_piece.pinned, portfolio_piece.order_index, portfolio_piece.created_at, portfolio_piece.updated_at, portfolio_piece.is_deleted, portfolio_piece.deleted_at, portfolio_piece.synced_at FROM portfolio_piece WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PortfolioPiece.sq:selectByIdAnyState"
  }
}
