/*
 * Reads and writes rows of the assistant_message table through a SqlDriver. Every read returns a
 * Query whose execute runs fixed SQL, binds its arguments and hands each cursor row to a mapper
 * that reads columns by position. Every write runs one statement and then calls notifyQueries for
 * "assistant_message", which makes Query objects listening on that table re-run. Deletion is a
 * soft flag, is_deleted. Most reads skip flagged rows, but selectByIdAnyState does not. markSynced
 * only writes when the row has not been edited after the given updated_at.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * notifyQueries, used by every write below, comes from TransacterImpl. The driver passed in is
 * also the one each inner Query class uses to run SQL and register listeners.
 */
@StabilityInferred(parameters = 0)
public class AssistantMessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 11 follow the column order of the SELECT in SelectByConversationQuery, so
   * both must change together. Columns read with !! throw NullPointerException if the row holds
   * NULL there. Only sources, error_code, deleted_at and synced_at may be null.
   */
  public fun <T : Any> selectByConversation(conversation_id: String, mapper: (
    id: String,
    conversation_id: String,
    role: String,
    content: String,
    sources: String?,
    status: String,
    error_code: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByConversationQuery(conversation_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  /**
   * The lambda's second parameter is named conversation_id_ so it does not shadow the function's
   * own conversation_id argument.
   */
  public fun selectByConversation(conversation_id: String): Query<Assistant_message> = selectByConversation(conversation_id) { id, conversation_id_, role, content, sources, status, error_code, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Assistant_message(
      id,
      conversation_id_,
      role,
      content,
      sources,
      status,
      error_code,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * For one skill, yields the newest non-deleted 'assistant' message of each of its conversations.
   * If a conversation has two such messages with the same maximum created_at, both rows come back,
   * not one.
   */
  public fun <T : Any> selectLastAnswers(skill_id: String, mapper: (
    conversation_id: String,
    content: String,
    created_at: Long,
  ) -> T): Query<T> = SelectLastAnswersQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectLastAnswers(skill_id: String): Query<SelectLastAnswers> = selectLastAnswers(skill_id) { conversation_id, content, created_at ->
    SelectLastAnswers(
      conversation_id,
      content,
      created_at
    )
  }

  /**
   * count(*) always returns exactly one row, even for an unknown conversation (value 0), so the !!
   * on column 0 cannot fail. Soft-deleted messages are not counted.
   */
  public fun countByConversation(conversation_id: String): Query<Long> = CountByConversationQuery(conversation_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * WHERE 0 is false for every row, so this Query always yields an empty result and the mapper is
   * never called. It is still tied to the assistant_message table and so is notified by every
   * write here.
   */
  public fun <T : Any> selectNone(mapper: (
    id: String,
    conversation_id: String,
    role: String,
    content: String,
    sources: String?,
    status: String,
    error_code: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(325028535, arrayOf("assistant_message"), driver, "AssistantMessage.sq", "selectNone", "SELECT assistant_message.id, assistant_message.conversation_id, assistant_message.role, assistant_message.content, assistant_message.sources, assistant_message.status, assistant_message.error_code, assistant_message.created_at, assistant_message.updated_at, assistant_message.is_deleted, assistant_message.deleted_at, assistant_message.synced_at FROM assistant_message WHERE 0") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectNone(): Query<Assistant_message> = selectNone { id, conversation_id, role, content, sources, status, error_code, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Assistant_message(
      id,
      conversation_id,
      role,
      content,
      sources,
      status,
      error_code,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike selectByConversation and countByConversation, this has no is_deleted filter, so it
   * returns a soft-deleted row as well. It yields no rows when the id is absent.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    conversation_id: String,
    role: String,
    content: String,
    sources: String?,
    status: String,
    error_code: String?,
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
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Assistant_message> = selectByIdAnyState(id) { id_, conversation_id, role, content, sources, status, error_code,
      created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Assistant_message(
      id_,
      conversation_id,
      role,
      content,
      sources,
      status,
      error_code,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * is_deleted and deleted_at are not in the column list, so the new row gets whatever the table
   * itself supplies for them.
   */
  public fun insertFromRemote(
    id: String,
    conversation_id: String,
    role: String,
    content: String,
    sources: String?,
    status: String,
    error_code: String?,
    created_at: Long,
    updated_at: Long,
    synced_at: Long?,
  ) {
    // Bind indexes start at 0 and follow the order of the ? marks. The final 10 is the parameter
    // count and must match them.
    driver.execute(1902533196, """
        |INSERT INTO assistant_message(id, conversation_id, role, content, sources, status, error_code, created_at, updated_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, conversation_id)
          bindString(2, role)
          bindString(3, content)
          bindString(4, sources)
          bindString(5, status)
          bindString(6, error_code)
          bindLong(7, created_at)
          bindLong(8, updated_at)
          bindLong(9, synced_at)
        }
    // Runs after the insert so that listening queries re-read and see the new row.
    notifyQueries(1902533196) { emit ->
      emit("assistant_message")
    }
  }

  /**
   * id comes last because it binds the WHERE clause after the eight SET values. created_at and
   * is_deleted are left untouched, so this call never revives a soft-deleted row. If no row has
   * that id, nothing changes, but listeners are still notified.
   */
  public fun updateFromRemote(
    conversation_id: String,
    role: String,
    content: String,
    sources: String?,
    status: String,
    error_code: String?,
    updated_at: Long,
    synced_at: Long?,
    id: String,
  ) {
    driver.execute(400915548, """
        |UPDATE assistant_message
        |SET conversation_id = ?, role = ?, content = ?, sources = ?, status = ?, error_code = ?, updated_at = ?, synced_at = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, conversation_id)
          bindString(1, role)
          bindString(2, content)
          bindString(3, sources)
          bindString(4, status)
          bindString(5, error_code)
          bindLong(6, updated_at)
          bindLong(7, synced_at)
          bindString(8, id)
        }
    notifyQueries(400915548) { emit ->
      emit("assistant_message")
    }
  }

  /**
   * The row stays in the table. Once flagged, it drops out of selectByConversation,
   * countByConversation and selectLastAnswers but is still returned by selectByIdAnyState. Passing
   * null for deleted_at leaves is_deleted = 1 with no deletion time.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    synced_at: Long?,
    id: String,
  ) {
    driver.execute(1385574104, "UPDATE assistant_message SET is_deleted = 1, deleted_at = ?, updated_at = ?, synced_at = ? WHERE id = ?", 4) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindLong(2, synced_at)
          bindString(3, id)
        }
    notifyQueries(1385574104) { emit ->
      emit("assistant_message")
    }
  }

  /**
   * Undoes softDelete: clears the flag and sets deleted_at to NULL in the SQL itself, so the
   * caller only supplies the timestamps.
   */
  public fun restore(
    updated_at: Long,
    synced_at: Long?,
    id: String,
  ) {
    driver.execute(-2067376885, "UPDATE assistant_message SET is_deleted = 0, deleted_at = NULL, updated_at = ?, synced_at = ? WHERE id = ?", 3) {
          bindLong(0, updated_at)
          bindLong(1, synced_at)
          bindString(2, id)
        }
    notifyQueries(-2067376885) { emit ->
      emit("assistant_message")
    }
  }

  /**
   * Writes synced_at only while the stored updated_at is not later than the one passed in.
   * Example: a sync sends a row whose updated_at is 500, and a local edit then raises it to 600.
   * markSynced(…, 500) matches nothing because 600 <= 500 is false, so the newer edit stays
   * unsynced. Listeners are notified even when no row matched.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(-1706499574, "UPDATE assistant_message SET synced_at = ? WHERE id = ? AND updated_at <= ?", 3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1706499574) { emit ->
      emit("assistant_message")
    }
  }

  /**
   * conversation_id is kept as a property so that each re-execution after a notification binds the
   * same value again.
   */
  private inner class SelectByConversationQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_message", listener = listener)
    }

    /**
     * ORDER BY created_at, id gives a fixed order even when two messages share a created_at value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1149844281,
        """
        |SELECT assistant_message.id, assistant_message.conversation_id, assistant_message.role, assistant_message.content, assistant_message.sources, assistant_message.status, assistant_message.error_code, assistant_message.created_at, assistant_message.updated_at, assistant_message.is_deleted, assistant_message.deleted_at, assistant_message.synced_at FROM assistant_message WHERE conversation_id = ? AND is_deleted = 0 ORDER BY created_at, id
        """.trimMargin(), mapper, 1) {
      bindString(0, conversation_id)
    }

    override fun toString(): String = "AssistantMessage.sq:selectByConversation"
  }

  /**
   * Listens on both tables because the SQL joins assistant_conversation. A change to a
   * conversation's skill_id can therefore change the result and must trigger a re-run.
   */
  private inner class SelectLastAnswersQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_message", "assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_message", "assistant_conversation", listener = listener)
    }

    /**
     * The correlated subquery recomputes the newest assistant created_at for each candidate row's
     * conversation. It applies the same is_deleted and role filters, so a deleted or non-assistant
     * newer message does not hide the answer.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2119749792,
        """
        |SELECT m.conversation_id, m.content, m.created_at FROM assistant_message m
        |JOIN assistant_conversation c ON c.id = m.conversation_id
        |WHERE c.skill_id = ? AND m.is_deleted = 0 AND m.role = 'assistant'
        |  AND m.created_at = (SELECT max(created_at) FROM assistant_message x
        |                      WHERE x.conversation_id = m.conversation_id AND x.is_deleted = 0 AND x.role = 'assistant')
        """.trimMargin(), mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "AssistantMessage.sq:selectLastAnswers"
  }

  /**
   * The mapper in countByConversation reads only column 0, the single count value.
   */
  private inner class CountByConversationQuery<out T : Any>(
    public val conversation_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2063026074, """SELECT count(*) FROM assistant_message WHERE conversation_id = ? AND is_deleted = 0""", mapper, 1) {
      bindString(0, conversation_id)
    }

    override fun toString(): String = "AssistantMessage.sq:countByConversation"
  }

  /**
   * Registered only on assistant_message, so softDelete and restore on this id make it re-run and
   * show the changed is_deleted value.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1523160970, """
        |SELECT assistant_message.id, assistant_message.conversation_id, assistant_message.role, assistant_message.content, assistant_message.sources, assistant_message.status, assistant_message.error_code, assistant_message.created_at, assistant_message.updated_at, assistant_message.is_deleted, assistant_message.deleted_at, assistant_message.synced_at FROM assistant_message WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label names the .sq file and query, matching the strings passed to Query in selectNone.
     */
    override fun toString(): String = "AssistantMessage.sq:selectByIdAnyState"
  }
}
