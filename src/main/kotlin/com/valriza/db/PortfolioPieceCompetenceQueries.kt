/*
 * Reads and writes rows of the portfolio_piece_competence table through a SQLDelight driver; each
 * row carries a piece_id, a competence_id, an optional criterion_id and note, and an order_index.
 * Rows are never removed here: softDelete sets is_deleted and deleted_at and restore clears them.
 * The plain selects hide deleted rows, while the AnyState variants and selectDirty return them
 * too. Every write stamps updated_at from the caller's value and then notifies listeners on the
 * table, so any live Query built here re-runs. Sync works as a pair: selectDirty finds rows whose
 * synced_at is null or older than updated_at, and markSynced stamps synced_at only if the row has
 * not changed past the updated_at the caller passes.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Each select comes in two forms: a generic one whose mapper receives the eleven columns in the
 * order the SELECT lists them, and a shortcut that builds Portfolio_piece_competence. Writes run
 * at once on the driver, while a returned Query touches the database only when its results are
 * requested.
 */
@StabilityInferred(parameters = 0)
public class PortfolioPieceCompetenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists every row whose is_deleted is 0, grouped by piece_id and ordered by order_index within
   * each piece. The cursor reads columns by position 0 to 10, so the SELECT list and the getter
   * indexes must change together. The !! on the non-nullable columns throws NullPointerException
   * if one comes back null, while criterion_id, note, deleted_at and synced_at pass null through.
   * Having no parameter, it builds a plain Query with the SQL inline instead of a private inner
   * class.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1999529052, arrayOf("portfolio_piece_competence"), driver,
      "PortfolioPieceCompetence.sq", "selectAll",
      "SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE is_deleted = 0 ORDER BY piece_id, order_index"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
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
   * Builds each row into Portfolio_piece_competence, passing the columns in the same positional
   * order as the mapper receives them.
   */
  public fun selectAll(): Query<Portfolio_piece_competence> = selectAll { id, piece_id,
      competence_id, criterion_id, note, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Portfolio_piece_competence(
      id,
      piece_id,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the row with this id only while its is_deleted is 0; a soft-deleted or unknown id
   * gives an empty result, and selectByIdAnyState is the way to read a deleted row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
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
   * The lambda calls the column id_ so it does not shadow the method's id parameter; it holds the
   * id read back from the row.
   */
  public fun selectById(id: String): Query<Portfolio_piece_competence> = selectById(id) { id_,
      piece_id, competence_id, criterion_id, note, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Portfolio_piece_competence(
      id_,
      piece_id,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live rows for one piece in ascending order_index; the SQL has no second sort key, so rows
   * sharing an order_index come back in no fixed order.
   */
  public fun <T : Any> selectByPiece(piece_id: String, mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByPieceQuery(piece_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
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
   * piece_id_ in the lambda is the column value read from the row, named apart from the method's
   * piece_id argument.
   */
  public fun selectByPiece(piece_id: String): Query<Portfolio_piece_competence> =
      selectByPiece(piece_id) { id, piece_id_, competence_id, criterion_id, note, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece_competence(
      id,
      piece_id_,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Every row for the piece, soft-deleted or not, with no ORDER BY, so a caller that needs
   * order_index sequence must sort the result itself.
   */
  public fun <T : Any> selectByPieceAnyState(piece_id: String, mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByPieceAnyStateQuery(piece_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByPieceAnyState(piece_id: String): Query<Portfolio_piece_competence> =
      selectByPieceAnyState(piece_id) { id, piece_id_, competence_id, criterion_id, note, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece_competence(
      id,
      piece_id_,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live rows for one competence across all pieces; without an ORDER BY the order of results is
   * whatever the database returns.
   */
  public fun <T : Any> selectByCompetence(competence_id: String, mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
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
   * competence_id_ in the lambda is the column value from the row, named apart from the method
   * argument.
   */
  public fun selectByCompetence(competence_id: String): Query<Portfolio_piece_competence> =
      selectByCompetence(competence_id) { id, piece_id, competence_id_, criterion_id, note,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece_competence(
      id,
      piece_id,
      competence_id_,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows still to be synced: synced_at is null, or synced_at is earlier than updated_at.
   * It has no is_deleted filter, so soft deletes and restores are picked up as changes. Example:
   * synced_at 100 with updated_at 150 is returned; synced_at 150 with updated_at 150 is not.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1699728333, arrayOf("portfolio_piece_competence"), driver,
      "PortfolioPieceCompetence.sq", "selectDirty",
      "SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectDirty(): Query<Portfolio_piece_competence> = selectDirty { id, piece_id,
      competence_id, criterion_id, note, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Portfolio_piece_competence(
      id,
      piece_id,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Reads the row by id whatever its is_deleted value, so a soft-deleted row is still reachable
   * through it.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Portfolio_piece_competence> =
      selectByIdAnyState(id) { id_, piece_id, competence_id, criterion_id, note, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Portfolio_piece_competence(
      id_,
      piece_id,
      competence_id,
      criterion_id,
      note,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Writes a new row with only these eight columns; is_deleted, deleted_at and synced_at are left
   * to whatever the table declares for them. If driver.execute throws, for example on a duplicate
   * id, the notification below is never reached.
   */
  public fun insert(
    id: String,
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Placeholders are bound by zero-based index in the column order of the INSERT list, and the 8
    // is the parameter count, which must match the number of question marks. trimMargin strips
    // each line up to its leading bar.
    driver.execute(-60583742,
        """
    |INSERT INTO portfolio_piece_competence(id, piece_id, competence_id, criterion_id, note, order_index, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, piece_id)
          bindString(2, competence_id)
          // bindString takes a nullable String, so a null criterion_id or note is stored as SQL
          // NULL.
          bindString(3, criterion_id)
          bindString(4, note)
          bindLong(5, order_index)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    // Emits the table name to every listener registered on it, including each Query built here,
    // whether or not the statement changed anything. The identifier passed is the same one given
    // to driver.execute above.
    notifyQueries(-60583742) { emit ->
      emit("portfolio_piece_competence")
    }
  }

  /**
   * Overwrites all editable columns of the row with this id, piece_id and competence_id included,
   * so it can also move a row to another piece. It does not check is_deleted, so a soft-deleted
   * row is updated too and stays deleted. An updated_at later than the row's synced_at makes
   * selectDirty return the row again.
   */
  public fun update(
    piece_id: String,
    competence_id: String,
    criterion_id: String?,
    note: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(284362450, """
    |UPDATE portfolio_piece_competence
    |SET piece_id = ?, competence_id = ?, criterion_id = ?, note = ?, order_index = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 7) {
          bindString(0, piece_id)
          bindString(1, competence_id)
          bindString(2, criterion_id)
          bindString(3, note)
          bindLong(4, order_index)
          bindLong(5, updated_at)
          // id is bound last, at index 6, because the WHERE clause comes after the six SET
          // placeholders; the parameter order of this method follows that SQL order.
          bindString(6, id)
        }
    notifyQueries(284362450) { emit ->
      emit("portfolio_piece_competence")
    }
  }

  /**
   * Marks the row deleted instead of removing it, so it drops out of the plain selects but stays
   * visible to the AnyState selects and selectDirty. Example: a row with synced_at 100
   * soft-deleted with updated_at 200 becomes dirty, because 100 is less than 200. deleted_at is
   * nullable, so a caller can set is_deleted to 1 while leaving deleted_at null.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1378172930,
        """UPDATE portfolio_piece_competence SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          // bindLong takes a nullable Long, so a null deleted_at is stored as SQL NULL.
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1378172930) { emit ->
      emit("portfolio_piece_competence")
    }
  }

  /**
   * Clears is_deleted and deleted_at and stamps updated_at, so the restored row counts as a change
   * for selectDirty. On a row that was never deleted it only refreshes updated_at.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1557251493,
        """UPDATE portfolio_piece_competence SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1557251493) { emit ->
      emit("portfolio_piece_competence")
    }
  }

  /**
   * Stamps synced_at only while the row's updated_at is at most the updated_at passed in, so a row
   * edited after that value stays dirty. Example: the caller passes updated_at 100 and synced_at
   * 120, but the row now has updated_at 150; 150 <= 100 fails, nothing changes, and selectDirty
   * still returns it. An unknown id also changes nothing and raises no error. A null synced_at, or
   * one below the row's updated_at, leaves the row dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-175279312,
        """UPDATE portfolio_piece_competence SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the guard matched no row, so watching queries re-run
    // without any data having changed.
    notifyQueries(-175279312) { emit ->
      emit("portfolio_piece_competence")
    }
  }

  /**
   * Keeps the id so every execute, including re-runs after a table notification, binds the same
   * value. Listeners are attached to the whole table, not to this row, so a write to any row of
   * the table re-runs this query.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("portfolio_piece_competence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("portfolio_piece_competence", listener = listener)
    }

    /**
     * Runs each time results are requested rather than when the Query is created, passing the
     * caller's cursor mapper through to the driver.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1855899767, """
        |SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE id = ? AND is_deleted = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PortfolioPieceCompetence.sq:selectById"
  }

  /**
   * Holds piece_id for re-binding on each execute; like the other inner queries it listens on the
   * whole table.
   */
  private inner class SelectByPieceQuery<out T : Any>(
    public val piece_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("portfolio_piece_competence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("portfolio_piece_competence", listener = listener)
    }

    /**
     * The ORDER BY order_index here is what gives selectByPiece its sequence; the AnyState variant
     * below has none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2671122, """
        |SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE piece_id = ? AND is_deleted = 0 ORDER BY order_index
        """.trimMargin(), mapper, 1) {
      bindString(0, piece_id)
    }

    override fun toString(): String = "PortfolioPieceCompetence.sq:selectByPiece"
  }

  /**
   * Same shape as SelectByPieceQuery but with no is_deleted filter and no ORDER BY, so deleted
   * rows are included and order is unspecified.
   */
  private inner class SelectByPieceAnyStateQuery<out T : Any>(
    public val piece_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("portfolio_piece_competence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("portfolio_piece_competence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1888312777,
            """SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE piece_id = ?""",
            mapper, 1) {
      bindString(0, piece_id)
    }

    override fun toString(): String = "PortfolioPieceCompetence.sq:selectByPieceAnyState"
  }

  /**
   * Holds competence_id for re-binding on each execute; results are limited to rows whose
   * is_deleted is 0.
   */
  private inner class SelectByCompetenceQuery<out T : Any>(
    public val competence_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("portfolio_piece_competence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("portfolio_piece_competence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(182728485, """
        |SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE competence_id = ? AND is_deleted = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, competence_id)
    }

    override fun toString(): String = "PortfolioPieceCompetence.sq:selectByCompetence"
  }

  /**
   * Like SelectByIdQuery but without the is_deleted filter, so it returns the row with this id
   * whether deleted or not; an unknown id gives an empty result.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("portfolio_piece_competence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("portfolio_piece_competence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1099068316, """
        |SELECT portfolio_piece_competence.id, portfolio_piece_competence.piece_id, portfolio_piece_competence.competence_id, portfolio_piece_competence.criterion_id, portfolio_piece_competence.note, portfolio_piece_competence.order_index, portfolio_piece_competence.created_at, portfolio_piece_competence.updated_at, portfolio_piece_competence.is_deleted, portfolio_piece_competence.deleted_at, portfolio_piece_competence.synced_at FROM portfolio_piece_competence WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PortfolioPieceCompetence.sq:selectByIdAnyState"
  }
}
