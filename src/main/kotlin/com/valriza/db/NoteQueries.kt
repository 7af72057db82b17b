/*
 * Wraps the SQL statements for the note table behind typed Kotlin calls on a SqlDriver, with notes
 * soft-deleted through an is_deleted flag and a deleted_at value, and sync state tracked by
 * comparing synced_at with updated_at. Each read returns a SQLDelight Query that maps cursor
 * columns by position, either into a caller-supplied mapper or into Note. Each write runs a bound
 * statement and then calls notifyQueries with the "note" key. Every read registers listeners under
 * that same key, so live queries re-run after any write here. update and updateText also emit
 * "note_revision".
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support and notifyQueries from TransacterImpl. The same driver runs the
 * statements, caches them and holds the listener registry.
 */
public class NoteQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns non-deleted notes, pinned first and then newest by updated_at. The mapper lambda reads
   * columns by index in SELECT order, so reordering the column list without changing the indexes
   * would pass values to the wrong parameters.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(801409593, arrayOf("note"), driver, "Note.sq", "selectAll", """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE is_deleted = 0 ORDER BY is_pinned DESC, updated_at DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Convenience overload that feeds the generic mapper straight into the Note constructor in
   * column order.
   */
  public fun selectAll(): Query<Note> = selectAll { id, parent_kind, parent_id, title, body,
      color, is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Note(
      id,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one non-deleted note by id, so a soft-deleted id yields no row. selectByIdAnyState is
   * the variant that ignores is_deleted.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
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
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The lambda names its first parameter id_ because the outer parameter id is still in scope.
   */
  public fun selectById(id: String): Query<Note> = selectById(id) { id_, parent_kind, parent_id,
      title, body, color, is_pinned, is_favorite, tags, attachments, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Note(
      id_,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Lists the non-deleted notes under one parent. parent_id may be null, and SelectByParentQuery
   * picks the matching SQL comparison for that case.
   */
  public fun <T : Any> selectByParent(
    parent_kind: String,
    parent_id: String?,
    mapper: (
      id: String,
      parent_kind: String,
      parent_id: String?,
      title: String?,
      body: String,
      color: String?,
      is_pinned: Long,
      is_favorite: Long,
      tags: String?,
      attachments: String?,
      order_index: Long,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByParentQuery(parent_kind, parent_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Suffixed names parent_kind_ and parent_id_ avoid shadowing the method arguments. The values
   * come from the row, which matches them under this filter.
   */
  public fun selectByParent(parent_kind: String, parent_id: String?): Query<Note> =
      selectByParent(parent_kind, parent_id) { id, parent_kind_, parent_id_, title, body, color,
      is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Note(
      id,
      parent_kind_,
      parent_id_,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Only non-deleted rows with is_pinned exactly 1 match. Any other nonzero value stored through
   * setPinned would be left out.
   */
  public fun <T : Any> selectPinned(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-503178176, arrayOf("note"), driver, "Note.sq", "selectPinned", """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE is_pinned = 1 AND is_deleted = 0 ORDER BY updated_at DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectPinned(): Query<Note> = selectPinned { id, parent_kind, parent_id, title, body,
      color, is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Note(
      id,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same shape as selectPinned, but filtered on is_favorite = 1 and ordered only by updated_at.
   */
  public fun <T : Any> selectFavorite(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1045866492, arrayOf("note"), driver, "Note.sq", "selectFavorite", """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE is_favorite = 1 AND is_deleted = 0 ORDER BY updated_at DESC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectFavorite(): Query<Note> = selectFavorite { id, parent_kind, parent_id, title,
      body, color, is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Note(
      id,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Counts with the same WHERE clause as selectByParent, so the count agrees with that list's size
   * for the same arguments. The !! holds because COUNT(*) always returns a non-null row.
   */
  public fun countByParent(parent_kind: String, parent_id: String?): Query<Long> =
      CountByParentQuery(parent_kind, parent_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns soft-deleted notes whose deleted_at is at or after the given cutoff, newest deletion
   * first. With cutoff 1000, rows deleted at 1200 and 900 give only the 1200 row. A null cutoff
   * compares against NULL in SQL and matches nothing.
   */
  public fun <T : Any> selectTrash(deleted_at: Long?, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectTrashQuery(deleted_at) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The row's deleted_at is named deleted_at_ so it does not clash with the cutoff argument.
   */
  public fun selectTrash(deleted_at: Long?): Query<Note> = selectTrash(deleted_at) { id,
      parent_kind, parent_id, title, body, color, is_pinned, is_favorite, tags, attachments,
      order_index, created_at, updated_at, is_deleted, deleted_at_, synced_at ->
    Note(
      id,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at_,
      synced_at
    )
  }

  /**
   * Dirty means the row was never synced (synced_at NULL) or was changed after its last sync, for
   * example synced_at 50 with updated_at 60. There is no is_deleted filter, so soft-deleted rows
   * are also returned and their deletions can be pushed.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1358163562, arrayOf("note"), driver, "Note.sq", "selectDirty", """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectDirty(): Query<Note> = selectDirty { id, parent_kind, parent_id, title, body,
      color, is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Note(
      id,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Id lookup with no is_deleted filter, so it also finds soft-deleted rows.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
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
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Note> = selectByIdAnyState(id) { id_,
      parent_kind, parent_id, title, body, color, is_pinned, is_favorite, tags, attachments,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Note(
      id_,
      parent_kind,
      parent_id,
      title,
      body,
      color,
      is_pinned,
      is_favorite,
      tags,
      attachments,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Writes only the editable columns plus created_at and updated_at. is_deleted, deleted_at and
   * synced_at are left to the table's defaults, so a new row's state depends on the schema.
   */
  public fun insert(
    id: String,
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The integer first argument keys the driver's prepared-statement cache. The trailing 13 must
    // equal the number of placeholders, and the zero-based bind indexes must follow the column
    // list order.
    driver.execute(2037481477, """
        |INSERT INTO note(
        |    id, parent_kind, parent_id, title, body, color,
        |    is_pinned, is_favorite, tags, attachments, order_index, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, parent_kind)
          bindString(2, parent_id)
          bindString(3, title)
          bindString(4, body)
          bindString(5, color)
          bindLong(6, is_pinned)
          bindLong(7, is_favorite)
          bindString(8, tags)
          bindString(9, attachments)
          bindLong(10, order_index)
          bindLong(11, created_at)
          bindLong(12, updated_at)
        }
    // Passes the same identifier as the execute call, and signals "note" so any Query registered
    // on that key re-executes.
    notifyQueries(2037481477) { emit ->
      emit("note")
    }
  }

  /**
   * Rewrites every editable column of one row by id, with id bound last to match the final
   * placeholder. created_at and the deletion and sync columns are left as they are.
   */
  public fun update(
    parent_kind: String,
    parent_id: String?,
    title: String?,
    body: String,
    color: String?,
    is_pinned: Long,
    is_favorite: Long,
    tags: String?,
    attachments: String?,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    // Twelve placeholders: eleven SET values in listed order, then id at index 11.
    driver.execute(-1912539627, """
        |UPDATE note
        |SET parent_kind = ?, parent_id = ?, title = ?, body = ?, color = ?,
        |    is_pinned = ?, is_favorite = ?, tags = ?, attachments = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, parent_kind)
          bindString(1, parent_id)
          bindString(2, title)
          bindString(3, body)
          bindString(4, color)
          bindLong(5, is_pinned)
          bindLong(6, is_favorite)
          bindString(7, tags)
          bindString(8, attachments)
          bindLong(9, order_index)
          bindLong(10, updated_at)
          bindString(11, id)
        }
    // Besides "note", this also notifies listeners registered under "note_revision".
    notifyQueries(-1912539627) { emit ->
      emit("note")
      emit("note_revision")
    }
  }

  /**
   * Each single-field setter also writes updated_at. Raising updated_at above synced_at makes the
   * row dirty again in selectDirty.
   */
  public fun setPinned(
    is_pinned: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1284302322, """
    |UPDATE note SET is_pinned = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      bindLong(0, is_pinned)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-1284302322) { emit ->
      emit("note")
    }
  }

  /**
   * Changes only title and body. Like update, it notifies both the "note" and "note_revision"
   * keys.
   */
  public fun updateText(
    title: String?,
    body: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(434478306, """UPDATE note SET title = ?, body = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, title)
          bindString(1, body)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(434478306) { emit ->
      emit("note")
      emit("note_revision")
    }
  }

  /**
   * Moves a note to another parent. A null parent_id is bound as SQL NULL, and SelectByParentQuery
   * matches that with IS.
   */
  public fun setParent(
    parent_kind: String,
    parent_id: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1291579680, """
    |UPDATE note SET parent_kind = ?, parent_id = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 4) {
      bindString(0, parent_kind)
      bindString(1, parent_id)
      bindLong(2, updated_at)
      bindString(3, id)
    }
    notifyQueries(-1291579680) { emit ->
      emit("note")
    }
  }

  /**
   * tags is bound as an opaque nullable string, so any encoding of the tag list is up to the
   * caller.
   */
  public fun setTags(
    tags: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1234743345, """
    |UPDATE note SET tags = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      bindString(0, tags)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-1234743345) { emit ->
      emit("note")
    }
  }

  public fun setColor(
    color: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(362383981, """
    |UPDATE note SET color = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      bindString(0, color)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(362383981) { emit ->
      emit("note")
    }
  }

  /**
   * attachments is bound as a nullable string in the same way as tags.
   */
  public fun setAttachments(
    attachments: String?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1904986310, """
    |UPDATE note SET attachments = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      bindString(0, attachments)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-1904986310) { emit ->
      emit("note")
    }
  }

  public fun setFavorite(
    is_favorite: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-86893998, """
    |UPDATE note SET is_favorite = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      bindLong(0, is_favorite)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(-86893998) { emit ->
      emit("note")
    }
  }

  /**
   * Marks the row deleted and records deleted_at, which selectTrash and purgeTrash compare against
   * their cutoffs. It also bumps updated_at, so the deletion shows up in selectDirty.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(134829505, """
    |UPDATE note SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
    """.trimMargin(), 3) {
      // bindLong accepts null here, so deleted_at can be stored as NULL even while is_deleted is
      // 1.
      bindLong(0, deleted_at)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(134829505) { emit ->
      emit("note")
    }
  }

  /**
   * Clears both the deletion flag and deleted_at, and matches the id whatever its current state.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-2122203454, """
    |UPDATE note SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
    """.trimMargin(), 2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(-2122203454) { emit ->
      emit("note")
    }
  }

  /**
   * Only affects rows that are currently deleted. deleted_at is left unchanged, and markSynced
   * later sets it to NULL once the row syncs with is_deleted = 0.
   */
  public fun restoreFromTrash(updated_at: Long, id: String) {
    driver.execute(-1126104820, """
    |UPDATE note SET is_deleted = 0, updated_at = ? WHERE id = ? AND is_deleted = 1
    """.trimMargin(), 2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(-1126104820) { emit ->
      emit("note")
    }
  }

  /**
   * Sets deleted_at to 0 on a deleted row without touching updated_at, so the row's dirty state is
   * unchanged. With any positive cutoff, selectTrash then skips the row while purgeTrash's
   * deleted_at < cutoff test includes it.
   */
  public fun forget(id: String) {
    driver.execute(1952489273, """UPDATE note SET deleted_at = 0 WHERE id = ? AND is_deleted = 1""",
        1) {
          bindString(0, id)
        }
    notifyQueries(1952489273) { emit ->
      emit("note")
    }
  }

  /**
   * Permanently removes deleted rows older than the cutoff, but only when the row was never synced
   * or has no change newer than its last sync. With cutoff 1000, a row with deleted_at 500,
   * synced_at 80 and updated_at 90 is kept until it syncs again. A null cutoff deletes nothing.
   */
  public fun purgeTrash(deleted_at: Long?) {
    driver.execute(185056409, """
        |DELETE FROM note
        |WHERE is_deleted = 1 AND deleted_at < ?
        |  AND (synced_at IS NULL OR synced_at >= updated_at)
        """.trimMargin(), 1) {
          bindLong(0, deleted_at)
        }
    notifyQueries(185056409) { emit ->
      emit("note")
    }
  }

  /**
   * Applies a deletion received from elsewhere. value becomes deleted_at unless the row already
   * holds the 0 set by forget.
   */
  public fun softDeleteFromRemote(
    value: Long,
    updated_at: Long,
    id: String,
  ) {
    // The CASE reads the row's pre-update is_deleted and deleted_at. A row that is deleted with
    // deleted_at 0 keeps 0, and every other row takes the bound value.
    driver.execute(1970653489, """
        |UPDATE note
        |SET is_deleted = 1,
        |    deleted_at = CASE WHEN is_deleted = 1 AND deleted_at = 0 THEN 0 ELSE ? END,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, value)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1970653489) { emit ->
      emit("note")
    }
  }

  /**
   * Removes one deleted row only if it has no pending change. The synced_at condition is the same
   * as in purgeTrash, without the age cutoff.
   */
  public fun hardDeleteIfSynced(id: String) {
    driver.execute(-797103143, """
        |DELETE FROM note
        |WHERE id = ? AND is_deleted = 1
        |  AND (synced_at IS NULL OR synced_at >= updated_at)
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    notifyQueries(-797103143) { emit ->
      emit("note")
    }
  }

  /**
   * Deletes the row whatever its deletion or sync state.
   */
  public fun hardDelete(id: String) {
    driver.execute(-45232702, """DELETE FROM note WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-45232702) { emit ->
      emit("note")
    }
  }

  /**
   * The argument order (synced_at, id, updated_at) follows the placeholder order, not the SQL SET
   * order.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard skips rows edited after the version that was synced. If 100 was
    // pushed but a local edit moved updated_at to 120, nothing is marked and the row stays dirty.
    // The CASE clears deleted_at on live rows and keeps it on deleted ones.
    driver.execute(1337723123, """
        |UPDATE note
        |SET synced_at = ?,
        |    deleted_at = CASE WHEN is_deleted = 0 THEN NULL ELSE deleted_at END
        |WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1337723123) { emit ->
      emit("note")
    }
  }

  /**
   * Inner class so it can reach the outer driver. Its id property is captured at construction and
   * bound on each execute, so one instance always refers to the same row.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under "note", the key every mutation in this class emits, so this query re-runs
     * after any write to the table.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * The mapper here receives the cursor and produces the whole QueryResult. The per-row mapper
     * given to the constructor is applied by the Query base class.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-926065094, """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Note.sq:selectById"
  }

  /**
   * Holds parent_kind and parent_id so the SQL can be rebuilt with the right null comparison on
   * each execution.
   */
  private inner class SelectByParentQuery<out T : Any>(
    public val parent_kind: String,
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with parent_id: a null parent uses
     * "parent_id IS ?", since "= NULL" never matches in SQL, and a non-null parent uses "=".
     * Results are ordered by pinned first, then order_index ascending, then newest update.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note
    |WHERE parent_kind = ? AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0
    |ORDER BY is_pinned DESC, order_index, updated_at DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, parent_kind)
      bindString(1, parent_id)
    }

    override fun toString(): String = "Note.sq:selectByParent"
  }

  /**
   * Uses the same null-aware parent filter as SelectByParentQuery, with a null statement
   * identifier for the same reason.
   */
  private inner class CountByParentQuery<out T : Any>(
    public val parent_kind: String,
    public val parent_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * The mapper reads column 0, the single COUNT(*) value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT COUNT(*) FROM note WHERE parent_kind = ? AND parent_id ${ if (parent_id == null) "IS" else "=" } ? AND is_deleted = 0""",
        mapper, 2) {
      bindString(0, parent_kind)
      bindString(1, parent_id)
    }

    override fun toString(): String = "Note.sq:countByParent"
  }

  /**
   * The cutoff is fixed per instance. A trash list with a different cutoff needs a new selectTrash
   * call.
   */
  private inner class SelectTrashQuery<out T : Any>(
    public val deleted_at: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * deleted_at >= ? excludes rows whose deleted_at is NULL or below the cutoff, including the 0
     * written by forget whenever the cutoff is positive.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1373191632, """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE is_deleted = 1 AND deleted_at >= ? ORDER BY deleted_at DESC""",
        mapper, 1) {
      bindLong(0, deleted_at)
    }

    override fun toString(): String = "Note.sq:selectTrash"
  }

  /**
   * Same as SelectByIdQuery except for the is_deleted condition. Callers can use it to read a note
   * in the trash, for example before restoreFromTrash.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * WHERE id = ? alone matches both live and soft-deleted rows, and at most one row when id is
     * the table's key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1382848095, """SELECT note.id, note.parent_kind, note.parent_id, note.title, note.body, note.color, note.is_pinned, note.is_favorite, note.tags, note.attachments, note.order_index, note.created_at, note.updated_at, note.is_deleted, note.deleted_at, note.synced_at FROM note WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Note.sq:selectByIdAnyState"
  }
}
