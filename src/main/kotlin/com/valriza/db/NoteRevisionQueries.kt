/*
 * Runs SQL on the note_revision table through an SqlDriver: it lists one note's revisions newest
 * first, deletes all of a note's revisions, and inserts one revision. Read queries attach their
 * listeners to the "note_revision" table on the driver. Both writes emit that table name after
 * they run, so those listeners learn that results may have changed.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress("EXPERIMENTAL_API_USAGE", "EXPERIMENTAL_UNSIGNED_LITERALS", "REDUNDANT_PROJECTION")
public class NoteRevisionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column positions 0 to 5 follow the SELECT list in SelectByNoteQuery. Only title (2) may be
   * null; a null in any other column makes its !! throw.
   */
  public fun <T : Any> selectByNote(note_id: String, mapper: (
    id: String,
    note_id: String,
    title: String?,
    body: String,
    created_at: Long,
    kept_at: Long,
  ) -> T): Query<T> = SelectByNoteQuery(note_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectByNote(note_id: String): Query<Note_revision> = selectByNote(note_id) { id,
      note_id_, title, body, created_at, kept_at ->
    Note_revision(
      id,
      note_id_,
      title,
      body,
      created_at,
      kept_at
    )
  }

  public fun deleteByNote(note_id: String) {
    driver.execute(1_642_024_635, """DELETE FROM note_revision WHERE note_id = ?""", 1) {
      bindString(0, note_id)
    }
    // Emitting the table name reaches listeners added by SelectByNoteQuery, so their queries can
    // re-run after the delete.
    notifyQueries(1_642_024_635) { emit ->
      emit("note_revision")
    }
  }

  public fun keep(
    note_id: String,
    title: String?,
    body: String,
    created_at: Long,
    kept_at: Long,
  ) {
    // SQLite makes the id from 8 random bytes shown as hex and lowercased, which gives 16
    // characters. The five placeholders take bindings 0 to 4 in order.
    driver.execute(-906_805_556, """
        |INSERT INTO note_revision(id, note_id, title, body, created_at, kept_at)
        |VALUES (lower(hex(randomblob(8))), ?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, note_id)
          bindString(1, title)
          bindString(2, body)
          bindLong(3, created_at)
          bindLong(4, kept_at)
        }
    notifyQueries(-906_805_556) { emit ->
      emit("note_revision")
    }
  }

  private inner class SelectByNoteQuery<out T : Any>(
    public val note_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note_revision", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note_revision", listener = listener)
    }

    /**
     * Returns rows with the newest kept_at first. The note_id captured at construction is bound on
     * every execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(147_946_828, """SELECT note_revision.id, note_revision.note_id, note_revision.title, note_revision.body, note_revision.created_at, note_revision.kept_at FROM note_revision WHERE note_id = ? ORDER BY kept_at DESC""", mapper, 1) {
      bindString(0, note_id)
    }

    override fun toString(): String = "NoteRevision.sq:selectByNote"
  }
}
