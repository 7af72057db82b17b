/*
 * Reads and writes rows of the flashcard table through a SqlDriver, turning each result row into a
 * Flashcard or into whatever a caller-supplied mapper builds. Each select returns a Query that
 * listens on the flashcard table, and each write runs one SQL statement and then calls
 * notifyQueries with "flashcard", so live queries re-run after any change. Deletion is soft:
 * is_deleted hides rows from selectAll and selectById, but selectDirty and selectByIdAnyState
 * still return them. A row counts as unsynced while synced_at is null or below updated_at, and
 * markSynced only records a push if the row has not changed since.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transactions come from TransacterImpl over the same driver, so callers can group several of
 * these writes with transaction { } and listeners are notified per that transacter's rules.
 */
public class FlashcardQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only live rows (is_deleted = 0), sorted by due_date and then by order_index. due_date
   * is a String, so the order is textual: "2024-03-09" sorts before "2024-03-10" only because both
   * are zero-padded. Columns read with !! must not be NULL in the table, or mapping throws a
   * NullPointerException. The cursor positions 0..15 must match the SELECT column order exactly.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1110753475, arrayOf("flashcard"), driver, "Flashcard.sq", "selectAll",
      "SELECT flashcard.id, flashcard.skill_id, flashcard.front, flashcard.back, flashcard.note, flashcard.box, flashcard.due_date, flashcard.last_review, flashcard.reviews, flashcard.lapses, flashcard.order_index, flashcard.created_at, flashcard.updated_at, flashcard.is_deleted, flashcard.deleted_at, flashcard.synced_at FROM flashcard WHERE is_deleted = 0 ORDER BY due_date, order_index")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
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
   * Convenience overload that passes every column straight into the Flashcard constructor in the
   * same order.
   */
  public fun selectAll(): Query<Flashcard> = selectAll { id, skill_id, front, back, note, box, due_date, last_review, reviews, lapses, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Flashcard(
      id,
      skill_id,
      front,
      back,
      note,
      box,
      due_date,
      last_review,
      reviews,
      lapses,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Finds one live row by id. A soft-deleted id gives no row, so executeAsOneOrNull returns null
   * rather than the hidden card.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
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
   * The lambda parameter is named id_ so that it does not shadow the outer id argument.
   */
  public fun selectById(id: String): Query<Flashcard> = selectById(id) { id_, skill_id, front, back, note, box, due_date, last_review, reviews, lapses, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Flashcard(
      id_,
      skill_id,
      front,
      back,
      note,
      box,
      due_date,
      last_review,
      reviews,
      lapses,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selects rows needing a push: never synced (synced_at NULL) or changed after the last sync. For
   * example, synced_at 100 with updated_at 150 is selected, but 150 with 150 is not. There is no
   * is_deleted filter, so soft deletions are also returned and can be sent to the remote.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-2010076556, arrayOf("flashcard"), driver, "Flashcard.sq",
      "selectDirty",
      "SELECT flashcard.id, flashcard.skill_id, flashcard.front, flashcard.back, flashcard.note, flashcard.box, flashcard.due_date, flashcard.last_review, flashcard.reviews, flashcard.lapses, flashcard.order_index, flashcard.created_at, flashcard.updated_at, flashcard.is_deleted, flashcard.deleted_at, flashcard.synced_at FROM flashcard WHERE synced_at IS NULL OR synced_at < updated_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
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
   * Same column-to-Flashcard mapping as the other no-mapper overloads.
   */
  public fun selectDirty(): Query<Flashcard> = selectDirty { id, skill_id, front, back, note, box,
      due_date, last_review, reviews, lapses, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Flashcard(
      id,
      skill_id,
      front,
      back,
      note,
      box,
      due_date,
      last_review,
      reviews,
      lapses,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Like selectById but ignores is_deleted, so it also finds soft-deleted cards, for example when
   * merging remote data or restoring a card.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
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
   * The lambda parameter is named id_ to avoid clashing with the outer id argument.
   */
  public fun selectByIdAnyState(id: String): Query<Flashcard> = selectByIdAnyState(id) { id_,
      skill_id, front, back, note, box, due_date, last_review, reviews, lapses, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Flashcard(
      id_,
      skill_id,
      front,
      back,
      note,
      box,
      due_date,
      last_review,
      reviews,
      lapses,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Creates a card with its content and scheduling fields. is_deleted, deleted_at and synced_at
   * are not listed, so they take the table's column defaults. A duplicate id fails according to
   * the table's key constraints, which are defined in the schema.
   */
  public fun insert(
    id: String,
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind indexes are zero-based and must follow the placeholder order in the INSERT column list.
    driver.execute(566093243,
        """
        |INSERT INTO flashcard(id, skill_id, front, back, note, box, due_date, last_review, reviews, lapses, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, skill_id)
          bindString(2, front)
          bindString(3, back)
          bindString(4, note)
          bindLong(5, box)
          bindString(6, due_date)
          bindString(7, last_review)
          bindLong(8, reviews)
          bindLong(9, lapses)
          bindLong(10, order_index)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Invalidates every Query registered on "flashcard", including the selectById and
    // selectByIdAnyState instances.
    notifyQueries(566093243) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Edits only the card's text and skill link. Box, due date, review counters and order_index stay
   * as they are. The caller must pass a newer updated_at for the change to be seen as unsynced.
   */
  public fun update(
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    updated_at: Long,
    id: String,
  ) {
    // id is bound last because its placeholder is the WHERE clause's, after the five SET values.
    driver.execute(911039435,
        """UPDATE flashcard SET skill_id = ?, front = ?, back = ?, note = ?, updated_at = ? WHERE id = ?""",
        6) {
          bindString(0, skill_id)
          bindString(1, front)
          bindString(2, back)
          bindString(3, note)
          bindLong(4, updated_at)
          bindString(5, id)
        }
    notifyQueries(911039435) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Writes the outcome of one review: the new box, due date, last review and counters. The caller
   * computes these values, and nothing here checks them. Front, back and note are left untouched.
   */
  public fun review(
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(815536730,
        """UPDATE flashcard SET box = ?, due_date = ?, last_review = ?, reviews = ?, lapses = ?, updated_at = ? WHERE id = ?""",
        7) {
          bindLong(0, box)
          bindString(1, due_date)
          bindString(2, last_review)
          bindLong(3, reviews)
          bindLong(4, lapses)
          bindLong(5, updated_at)
          bindString(6, id)
        }
    notifyQueries(815536730) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Hides the card without removing the row. Bumping updated_at makes it dirty, so selectDirty
   * reports the deletion for syncing. deleted_at is nullable and is bound as given.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1134555255, """UPDATE flashcard SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1134555255) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Undoes softDelete and clears deleted_at. The new updated_at makes the restore dirty in turn.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-490598452, """UPDATE flashcard SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-490598452) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Records a successful push. The WHERE clause keeps the row dirty if it changed after the pushed
   * snapshot. For example, a card pushed with updated_at 200 and then edited to 250 is not matched
   * by markSynced(id, updated_at = 200), so it stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-1957518423, """UPDATE flashcard SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // Listeners are notified even when the updated_at guard matched no row.
    notifyQueries(-1957518423) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Overwrites all content and scheduling fields in one statement, for example with values
   * received from the remote. It leaves is_deleted, deleted_at and synced_at alone, so whether the
   * row then counts as dirty depends on the updated_at passed in and the existing synced_at.
   */
  public fun syncUpdate(
    skill_id: String?,
    front: String,
    back: String,
    note: String?,
    box: Long,
    due_date: String,
    last_review: String?,
    reviews: Long,
    lapses: Long,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-408587962,
        """UPDATE flashcard SET skill_id = ?, front = ?, back = ?, note = ?, box = ?, due_date = ?, last_review = ?, reviews = ?, lapses = ?, order_index = ?, updated_at = ? WHERE id = ?""",
        12) {
          bindString(0, skill_id)
          bindString(1, front)
          bindString(2, back)
          bindString(3, note)
          bindLong(4, box)
          bindString(5, due_date)
          bindString(6, last_review)
          bindLong(7, reviews)
          bindLong(8, lapses)
          bindLong(9, order_index)
          bindLong(10, updated_at)
          bindString(11, id)
        }
    notifyQueries(-408587962) { emit ->
      emit("flashcard")
    }
  }

  /**
   * Query subclass that holds the id to bind each time it executes. It re-runs whenever anything
   * emits "flashcard", not only when this id's row changes.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening is per table, matching the "flashcard" name emitted by every write in this class.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("flashcard", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("flashcard", listener = listener)
    }

    /**
     * Binds id fresh on each execution. The is_deleted = 0 filter is what separates this query
     * from SelectByIdAnyStateQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(73660656,
        """SELECT flashcard.id, flashcard.skill_id, flashcard.front, flashcard.back, flashcard.note, flashcard.box, flashcard.due_date, flashcard.last_review, flashcard.reviews, flashcard.lapses, flashcard.order_index, flashcard.created_at, flashcard.updated_at, flashcard.is_deleted, flashcard.deleted_at, flashcard.synced_at FROM flashcard WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label used when the query is printed or logged.
     */
    override fun toString(): String = "Flashcard.sq:selectById"
  }

  /**
   * Same shape as SelectByIdQuery, but its SQL has no is_deleted condition.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("flashcard", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("flashcard", listener = listener)
    }

    /**
     * Matches on id alone, so soft-deleted rows are returned too.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(728767253,
        """SELECT flashcard.id, flashcard.skill_id, flashcard.front, flashcard.back, flashcard.note, flashcard.box, flashcard.due_date, flashcard.last_review, flashcard.reviews, flashcard.lapses, flashcard.order_index, flashcard.created_at, flashcard.updated_at, flashcard.is_deleted, flashcard.deleted_at, flashcard.synced_at FROM flashcard WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Flashcard.sq:selectByIdAnyState"
  }
}
