/*
 * Reads and writes the attachment table through a SqlDriver and hands each row back as an
 * Attachment, a SelectToUpload, or whatever the caller's mapper builds. Every read returns a Query
 * that registers a listener on the "attachment" table key, and every write calls notifyQueries
 * with that key after executing, so live queries re-run after local changes. Sync state lives in
 * updated_at and synced_at: writes bump updated_at, and markSynced or dropUnsent set synced_at. A
 * row with no synced_at, or one older than updated_at, shows up in selectDirty. Deletion is soft:
 * is_deleted and deleted_at are flipped, and most reads filter on is_deleted = 0.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver field and notifyQueries used by every method here, and it
 * also lets callers run several of these writes inside one transaction.
 */
public class AttachmentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row with is_deleted = 0, in no guaranteed order since the SQL has no ORDER BY.
   * The cursor lambda reads columns by position 0..16, which must match the SELECT list order.
   * Columns declared non-null are unwrapped with !!, so a NULL there throws at mapping time.
   * Nullable ones (storage_key, sha256, width, height, deleted_at, synced_at) pass through as
   * null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-282449496, arrayOf("attachment"), driver, "Attachment.sq", "selectAll",
      """
      |SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE is_deleted = 0
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Convenience overload that builds Attachment in the same column order as the mapper parameters,
   * so reordering either list silently swaps fields of the same type.
   */
  public fun selectAll(): Query<Attachment> = selectAll { id, owner_kind, owner_id, file_name,
      mime_type, size_bytes, storage_key, sha256, width, height, status, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Attachment(
      id,
      owner_kind,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one live row by id; a soft-deleted row yields no result. The SQL and parameter
   * binding are in SelectByIdQuery, and this method only supplies the positional cursor mapping.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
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
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * The lambda parameter is named id_ to avoid shadowing the id argument; it is the id read back
   * from the row.
   */
  public fun selectById(id: String): Query<Attachment> = selectById(id) { id_, owner_kind,
      owner_id, file_name, mime_type, size_bytes, storage_key, sha256, width, height, status,
      order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Attachment(
      id_,
      owner_kind,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Same lookup as selectById but without the is_deleted filter, so soft-deleted rows are returned
   * too, for example to read deleted_at or to restore a row.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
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
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Attachment-building overload for selectByIdAnyState; callers must check is_deleted themselves
   * if they care about the state.
   */
  public fun selectByIdAnyState(id: String): Query<Attachment> = selectByIdAnyState(id) { id_,
      owner_kind, owner_id, file_name, mime_type, size_bytes, storage_key, sha256, width, height,
      status, order_index, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Attachment(
      id_,
      owner_kind,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the live attachments of one owner, identified by the owner_kind and owner_id pair.
   * Rows come sorted by order_index, and created_at breaks ties: rows with order_index 1 and 1
   * created at 50 and 40 come out as 40 then 50.
   */
  public fun <T : Any> selectByOwner(
    owner_kind: String,
    owner_id: String,
    mapper: (
      id: String,
      owner_kind: String,
      owner_id: String,
      file_name: String,
      mime_type: String,
      size_bytes: Long,
      storage_key: String?,
      sha256: String?,
      width: Long?,
      height: Long?,
      status: String,
      order_index: Long,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectByOwnerQuery(owner_kind, owner_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Both owner arguments are shadowed inside the lambda by the row's own values, hence the
   * trailing-underscore names.
   */
  public fun selectByOwner(owner_kind: String, owner_id: String): Query<Attachment> =
      selectByOwner(owner_kind, owner_id) { id, owner_kind_, owner_id_, file_name, mime_type,
      size_bytes, storage_key, sha256, width, height, status, order_index, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Attachment(
      id,
      owner_kind_,
      owner_id_,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Picks rows whose status is 'pending', that are not deleted, and whose metadata sync is current
   * (synced_at not null and at least updated_at). Example: updated_at 100 with synced_at 100 or
   * 120 qualifies, while synced_at 99 or NULL does not. The WHERE clause guarantees synced_at is
   * non-null, which is why this mapper types it as Long and the cursor read uses !!. It is the
   * only mapper here that does so.
   */
  public fun <T : Any> selectToUpload(mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long,
  ) -> T): Query<T> = Query(1140604085, arrayOf("attachment"), driver, "Attachment.sq",
      "selectToUpload",
      """
      |SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment
      |WHERE status = 'pending' AND is_deleted = 0 AND synced_at IS NOT NULL AND synced_at >= updated_at
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)!!
    )
  }

  /**
   * Produces SelectToUpload rather than Attachment because synced_at is non-null in this result;
   * the field order matches the other overloads.
   */
  public fun selectToUpload(): Query<SelectToUpload> = selectToUpload { id, owner_kind, owner_id,
      file_name, mime_type, size_bytes, storage_key, sha256, width, height, status, order_index,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    SelectToUpload(
      id,
      owner_kind,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns rows whose local state is newer than their last sync: synced_at NULL or older than
   * updated_at. There is no is_deleted filter, so soft-deleted rows whose deletion bumped
   * updated_at are included. Its condition is the exact complement of the synced_at test in
   * selectToUpload, so no row can appear in both.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-848335335, arrayOf("attachment"), driver, "Attachment.sq",
      "selectDirty",
      """
      |SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE synced_at IS NULL OR synced_at < updated_at
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Attachment overload of selectDirty; as with selectAll, rows come in no guaranteed order.
   */
  public fun selectDirty(): Query<Attachment> = selectDirty { id, owner_kind, owner_id, file_name,
      mime_type, size_bytes, storage_key, sha256, width, height, status, order_index, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Attachment(
      id,
      owner_kind,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns all live rows of one owner_kind regardless of owner_id, in no guaranteed order. The
   * SQL is in SelectByOwnerKindQuery.
   */
  public fun <T : Any> selectByOwnerKind(owner_kind: String, mapper: (
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByOwnerKindQuery(owner_kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Only owner_kind is shadowed here, so the lambda uses owner_kind_ for the row value and keeps
   * owner_id unchanged.
   */
  public fun selectByOwnerKind(owner_kind: String): Query<Attachment> =
      selectByOwnerKind(owner_kind) { id, owner_kind_, owner_id, file_name, mime_type, size_bytes,
      storage_key, sha256, width, height, status, order_index, created_at, updated_at, is_deleted,
      deleted_at, synced_at ->
    Attachment(
      id,
      owner_kind_,
      owner_id,
      file_name,
      mime_type,
      size_bytes,
      storage_key,
      sha256,
      width,
      height,
      status,
      order_index,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the sha256 values of live skill_resource attachments for one skill_id; see
   * SelectResourceShasQuery for the join conditions. The !! cannot fail because the SQL excludes
   * NULL sha256. Without DISTINCT, a hash shared by several attachments appears once per row.
   */
  public fun selectResourceShas(skill_id: String): Query<String> = SelectResourceShasQuery(skill_id)
      { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Inserts a new row with caller-chosen id and timestamps. is_deleted, deleted_at and synced_at
   * are not in the column list, so they take whatever the table gives a new row.
   */
  public fun insert(
    id: String,
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The trailing 14 is the parameter count, and the binder indexes are 0-based in VALUES order;
    // adding a column means updating the SQL, the count and the bind calls together.
    driver.execute(-1581076746, """
        |INSERT INTO attachment(
        |    id, owner_kind, owner_id, file_name, mime_type, size_bytes, storage_key, sha256,
        |    width, height, status, order_index, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, owner_kind)
          bindString(2, owner_id)
          bindString(3, file_name)
          bindString(4, mime_type)
          bindLong(5, size_bytes)
          // bindString and bindLong accept null here, which stores SQL NULL for the optional
          // storage_key, sha256, width and height.
          bindString(6, storage_key)
          bindString(7, sha256)
          bindLong(8, width)
          bindLong(9, height)
          bindString(10, status)
          bindLong(11, order_index)
          bindLong(12, created_at)
          bindLong(13, updated_at)
        }
    // The same integer as the execute call; emitting "attachment" wakes every Query listening on
    // that key, including SelectResourceShasQuery.
    notifyQueries(-1581076746) { emit ->
      emit("attachment")
    }
  }

  /**
   * Overwrites all editable columns of the row with this id. The id is the last parameter because
   * it binds to the WHERE placeholder. is_deleted, deleted_at, created_at and synced_at are left
   * alone, so updating a soft-deleted row keeps it deleted. Passing an updated_at newer than
   * synced_at makes the row dirty again.
   */
  public fun update(
    owner_kind: String,
    owner_id: String,
    file_name: String,
    mime_type: String,
    size_bytes: Long,
    storage_key: String?,
    sha256: String?,
    width: Long?,
    height: Long?,
    status: String,
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1236130554, """
        |UPDATE attachment
        |SET owner_kind = ?, owner_id = ?, file_name = ?, mime_type = ?, size_bytes = ?, storage_key = ?,
        |    sha256 = ?, width = ?, height = ?, status = ?, order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 13) {
          bindString(0, owner_kind)
          bindString(1, owner_id)
          bindString(2, file_name)
          bindString(3, mime_type)
          bindLong(4, size_bytes)
          bindString(5, storage_key)
          bindString(6, sha256)
          bindLong(7, width)
          bindLong(8, height)
          bindString(9, status)
          bindLong(10, order_index)
          bindLong(11, updated_at)
          // Index 12 binds the WHERE id; an unknown id updates zero rows without error, and
          // listeners are still notified.
          bindString(12, id)
        }
    notifyQueries(-1236130554) { emit ->
      emit("attachment")
    }
  }

  /**
   * Marks one row deleted without removing it. The new updated_at is what moves it into
   * selectDirty: with synced_at 100, passing updated_at 130 makes 100 < 130 true. synced_at is not
   * touched.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // This string has no trimMargin because it is a single line with no margin characters.
    driver.execute(894936114,
        """UPDATE attachment SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(894936114) { emit ->
      emit("attachment")
    }
  }

  /**
   * Reverses softDelete by clearing is_deleted and deleted_at. Like softDelete, it bumps
   * updated_at so the change is seen as unsynced.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(1666608625,
        """UPDATE attachment SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1666608625) { emit ->
      emit("attachment")
    }
  }

  /**
   * Records a successful sync only if the row has not changed since the version the caller sent.
   * The caller passes the updated_at it synced, and the row is stamped only when its current
   * updated_at is less than or equal to that. Example: a row at updated_at 100 is sent, then
   * edited to 120 before markSynced(150, id, 100) runs; since 120 <= 100 is false, nothing is
   * written and the row stays in selectDirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(2097829732,
        """UPDATE attachment SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          // Binding the caller's snapshot of updated_at, not reading it inside the method, is what
          // makes the check compare against the synced version. Passing the newest value would
          // stamp edits that were never sent.
          bindLong(2, updated_at)
        }
    // Fires even when the guard matched no row, so listeners may re-run with unchanged results.
    notifyQueries(2097829732) { emit ->
      emit("attachment")
    }
  }

  /**
   * Soft-deletes every attachment of one owner in a single statement and sets synced_at in the
   * same write. If synced_at is at least updated_at, the rows leave selectDirty, so the deletion
   * itself is not reported as a pending change. Rows already deleted are matched too, and their
   * deleted_at and timestamps are overwritten.
   */
  public fun dropUnsent(
    deleted_at: Long?,
    updated_at: Long,
    synced_at: Long?,
    owner_kind: String,
    owner_id: String,
  ) {
    // There is no id or is_deleted condition, so the owner pair alone decides scope; an owner with
    // no attachments changes nothing.
    driver.execute(-1834132675, """
        |UPDATE attachment SET is_deleted = 1, deleted_at = ?, updated_at = ?, synced_at = ? WHERE owner_kind = ? AND owner_id = ?
        """.trimMargin(), 5) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindLong(2, synced_at)
          bindString(3, owner_kind)
          bindString(4, owner_id)
        }
    notifyQueries(-1834132675) { emit ->
      emit("attachment")
    }
  }

  /**
   * A Query subclass for one parameterised read. It keeps the bound id as a field so execute can
   * bind it on every re-run. As an inner class it uses the enclosing driver.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the "attachment" key, the same key the write methods emit, which is how this
     * query learns to re-execute after insert, update or delete.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    /**
     * The driver runs the SQL with one bound parameter, and the caller's mapper consumes the
     * cursor. The surrounding Query turns that into executeAsList, executeAsOne and similar
     * results.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-165958485,
        """SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label used when the query is printed, for example in logs or errors.
     */
    override fun toString(): String = "Attachment.sq:selectById"
  }

  /**
   * Same structure as SelectByIdQuery; only the SQL differs, dropping the is_deleted filter.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    /**
     * Because ids are matched without a state filter, this returns at most the rows sharing that
     * id, whether live or deleted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1648237616,
        """SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Attachment.sq:selectByIdAnyState"
  }

  /**
   * Holds both owner fields so each re-execution binds the same pair in WHERE order: kind first,
   * then id.
   */
  private inner class SelectByOwnerQuery<out T : Any>(
    public val owner_kind: String,
    public val owner_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    /**
     * The ORDER BY lives only here, so callers relying on display order must use selectByOwner
     * rather than filtering selectByOwnerKind or selectAll themselves.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-555652829,
        """SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE owner_kind = ? AND owner_id = ? AND is_deleted = 0 ORDER BY order_index, created_at""",
        mapper, 2) {
      bindString(0, owner_kind)
      bindString(1, owner_id)
    }

    override fun toString(): String = "Attachment.sq:selectByOwner"
  }

  /**
   * Single-parameter variant keyed on owner_kind; unlike SelectByOwnerQuery, its SQL has no ORDER
   * BY.
   */
  private inner class SelectByOwnerKindQuery<out T : Any>(
    public val owner_kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attachment", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attachment", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1343606615,
        """SELECT attachment.id, attachment.owner_kind, attachment.owner_id, attachment.file_name, attachment.mime_type, attachment.size_bytes, attachment.storage_key, attachment.sha256, attachment.width, attachment.height, attachment.status, attachment.order_index, attachment.created_at, attachment.updated_at, attachment.is_deleted, attachment.deleted_at, attachment.synced_at FROM attachment WHERE owner_kind = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, owner_kind)
    }

    override fun toString(): String = "Attachment.sq:selectByOwnerKind"
  }

  /**
   * The only query here that reads a second table, so its listener registration and SQL differ
   * from the others.
   */
  private inner class SelectResourceShasQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both "attachment" and "skill_resource", so a notification on either key re-runs
     * it. Changes to skill_resource, such as its push_error or is_deleted, can change the result
     * even when no attachment row moves.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attachment", "skill_resource", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attachment", "skill_resource", listener = listener)
    }

    /**
     * The join pairs an attachment's owner_id with a skill_resource id and keeps only attachments
     * owned by kind 'skill_resource'. Both sides must be live, the resource must have no
     * push_error, and it must belong to the bound skill_id. Example: a resource with push_error
     * set hides all of its attachments' hashes.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1296711090,
        """
        |SELECT a.sha256 FROM attachment a
        |JOIN skill_resource r ON r.id = a.owner_id
        |WHERE a.owner_kind = 'skill_resource' AND a.is_deleted = 0 AND a.sha256 IS NOT NULL
        |  AND r.is_deleted = 0 AND r.push_error IS NULL AND r.skill_id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, skill_id)
    }

    /**
     * The label names the statement, not the returned type, which is plain String here.
     */
    override fun toString(): String = "Attachment.sq:selectResourceShas"
  }
}
