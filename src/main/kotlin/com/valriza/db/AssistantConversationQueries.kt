/*
 * Reads and writes the assistant_conversation table through a SqlDriver, tracking soft deletion
 * and sync state against a remote copy. Each read comes as a pair: a generic form hands the ten
 * selected columns, in SELECT order, to a caller mapper, and a plain form builds
 * Assistant_conversation from them. Reads that take arguments are backed by private Query
 * subclasses that hold those arguments and bind them on every run. Every write runs one statement
 * and then emits the table name, so any Query listening on assistant_conversation runs again. Sync
 * state rests on updated_at compared with synced_at, with push_error and is_deleted keeping rows
 * out of some reads.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver property and the notifyQueries call used by every write
 * below, and lets callers group several of these writes in one transaction.
 */
public class AssistantConversationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * All live (not soft-deleted) conversations.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    push_error: String?,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1_493_449_502, arrayOf("assistant_conversation"), driver,
      "AssistantConversation.sq", "selectAll",
      "SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE is_deleted = 0") {
      // Column indexes follow the SELECT list. The !! reads are on id, skill_id, created_at,
      // updated_at and is_deleted, so a NULL in any of those columns throws NullPointerException
      // while the row is mapped. With no bound arguments, this query uses the library's Query
      // factory with a fixed SQL string.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * All live (not soft-deleted) conversations.
   */
  public fun selectAll(): Query<Assistant_conversation> = selectAll { id, skill_id, title,
      created_at, last_message_at, push_error, updated_at, is_deleted, deleted_at, synced_at ->
    Assistant_conversation(
      id,
      skill_id,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live conversations of one skill, most recent activity first.
   */
  public fun <T : Any> selectBySkill(skill_id: String, mapper: (
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    push_error: String?,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySkillQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Live conversations of one skill, most recent activity first.
   */
  public fun selectBySkill(skill_id: String): Query<Assistant_conversation> =
      selectBySkill(skill_id) { id, skill_id_, title, created_at, last_message_at, push_error,
      updated_at, is_deleted, deleted_at, synced_at ->
    Assistant_conversation(
      id,
      skill_id_,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Soft-deleted conversations of one skill. `deleted_at >= ?` is
   * the caller-provided cutoff; rows with NULL `deleted_at` are never
   * returned.
   */
  public fun <T : Any> selectTrashBySkill(
    skill_id: String,
    deleted_at: Long?,
    mapper: (
      id: String,
      skill_id: String,
      title: String?,
      created_at: Long,
      last_message_at: Long?,
      push_error: String?,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectTrashBySkillQuery(skill_id, deleted_at) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Soft-deleted conversations of one skill. `deleted_at >= ?` is
   * the caller-provided cutoff; rows with NULL `deleted_at` are never
   * returned.
   */
  public fun selectTrashBySkill(skill_id: String, deleted_at: Long?):
      Query<Assistant_conversation> = selectTrashBySkill(skill_id,
      deleted_at) { id, skill_id_, title, created_at, last_message_at, push_error, updated_at,
      is_deleted, deleted_at_, synced_at ->
    Assistant_conversation(
      id,
      skill_id_,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at_,
      synced_at
    )
  }

  /**
   * Return one live conversation by primary key.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    push_error: String?,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Return one live conversation by primary key.
   */
  public fun selectById(id: String): Query<Assistant_conversation> = selectById(id) { id_, skill_id,
      title, created_at, last_message_at, push_error, updated_at, is_deleted, deleted_at, synced_at
      ->
    Assistant_conversation(
      id_,
      skill_id,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Counts the live conversations of a skill that have no push error.
   */
  public fun countLive(skill_id: String): Query<Long> = CountLiveQuery(skill_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Local changes not yet acknowledged by Cloud (synced_at missing or
   * older than updated_at), excluding rows with a push error.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    push_error: String?,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-683_203_885, arrayOf("assistant_conversation"), driver,
      "AssistantConversation.sq", "selectDirty",
      "SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE (synced_at IS NULL OR synced_at < updated_at) AND push_error IS NULL") {
      // Soft-deleted rows are not filtered out here, so a deletion still counts as a change to
      // push. Example: updated_at 100 with synced_at 90 is dirty; synced_at 100 is not; and a row
      // with push_error set is skipped whatever its timestamps.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Local changes not yet acknowledged by Cloud (synced_at missing or
   * older than updated_at), excluding rows with a push error.
   */
  public fun selectDirty(): Query<Assistant_conversation> = selectDirty { id, skill_id, title,
      created_at, last_message_at, push_error, updated_at, is_deleted, deleted_at, synced_at ->
    Assistant_conversation(
      id,
      skill_id,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the row by primary key regardless of [is_deleted].
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    push_error: String?,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }

  /**
   * Returns the row by primary key regardless of [is_deleted].
   */
  public fun selectByIdAnyState(id: String): Query<Assistant_conversation> = selectByIdAnyState(id) {
      // The trailing underscore on id_ keeps the lambda parameter from shadowing the method's own
      // id argument; skill_id_ and deleted_at_ above follow the same pattern.
      id_, skill_id, title, created_at, last_message_at, push_error, updated_at, is_deleted,
      deleted_at, synced_at ->
    Assistant_conversation(
      id_,
      skill_id,
      title,
      created_at,
      last_message_at,
      push_error,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Local creation. synced_at remains NULL so the row is later
   * identified as a new record that needs pushing.
   */
  public fun insert(
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    // Only five columns are written; last_message_at, push_error, is_deleted, deleted_at and
    // synced_at take whatever the table definition gives them. A duplicate id makes the INSERT
    // fail, and that error propagates before notifyQueries runs.
    driver.execute(1_111_977_468,
        """INSERT INTO assistant_conversation(id, skill_id, title, created_at, updated_at) VALUES (?, ?, ?, ?, ?)""",
        5) {
      // Bind indexes are zero-based and must follow the order of the ? placeholders; the 5 passed
      // to execute is the parameter count.
      bindString(0, id)
      bindString(1, skill_id)
      bindString(2, title)
      bindLong(3, created_at)
      bindLong(4, updated_at)
    }
    // Emitting the table name tells every Query registered on assistant_conversation to run again.
    // Inside a transaction, TransacterImpl holds the notification until commit.
    notifyQueries(1_111_977_468) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Inserts a row received from remote, including last_message_at.
   */
  public fun insertFromRemote(
    id: String,
    skill_id: String,
    title: String?,
    created_at: Long,
    last_message_at: Long?,
    updated_at: Long,
  ) {
    // Unlike insert, this also writes last_message_at from the remote values. synced_at is not
    // written here, so recording the acknowledgment is left to markSynced.
    driver.execute(1_001_067_436,
        """
    |INSERT INTO assistant_conversation(id, skill_id, title, created_at, last_message_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
      bindString(0, id)
      bindString(1, skill_id)
      bindString(2, title)
      bindLong(3, created_at)
      // bindLong takes a nullable Long, so a null last_message_at is stored as SQL NULL.
      bindLong(4, last_message_at)
      bindLong(5, updated_at)
    }
    notifyQueries(1_001_067_436) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Lightweight rename. Does not advance last_message_at.
   */
  public fun rename(
    title: String?,
    updated_at: Long,
    id: String,
  ) {
    // There is no is_deleted filter, so a soft-deleted conversation can be renamed too. Bumping
    // updated_at makes the row dirty whenever it now exceeds synced_at, but an existing push_error
    // still keeps the row out of selectDirty.
    driver.execute(1_361_175_169, """UPDATE assistant_conversation SET title = ?, updated_at = ? WHERE id = ?""",
        3) {
      bindString(0, title)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(1_361_175_169) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Overwrites the row with remote values and clears push_error.
   */
  public fun updateFromRemote(
    skill_id: String,
    title: String?,
    last_message_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // Only skill_id, title, last_message_at, push_error and updated_at change; is_deleted,
    // deleted_at and synced_at keep their values. After this call the row counts as dirty if the
    // new updated_at is greater than the stored synced_at.
    driver.execute(-500_550_212, """UPDATE assistant_conversation SET skill_id = ?, title = ?, last_message_at = ?, push_error = NULL, updated_at = ? WHERE id = ?""",
        5) {
      bindString(0, skill_id)
      bindString(1, title)
      bindLong(2, last_message_at)
      bindLong(3, updated_at)
      bindString(4, id)
    }
    notifyQueries(-500_550_212) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Records a push error. Also sets synced_at so the row no longer
   * counts as dirty.
   */
  public fun markRefused(push_error: String?, id: String) {
    // Copying updated_at into synced_at makes synced_at < updated_at false; for example,
    // updated_at 120 gives synced_at 120. A null push_error stores NULL, which leaves the row
    // eligible for selectDirty after its next edit.
    driver.execute(-693_581_344,
        """UPDATE assistant_conversation SET push_error = ?, synced_at = updated_at WHERE id = ?""",
        2) {
      bindString(0, push_error)
      bindString(1, id)
    }
    notifyQueries(-693_581_344) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Soft-delete only; associated messages are not touched.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // There is no is_deleted guard, so deleting a row again overwrites deleted_at. The table
    // notification drops the row from selectAll, selectBySkill, selectById and countLive, and the
    // new updated_at puts the deletion in front of selectDirty for pushing.
    driver.execute(2_008_641_592, """UPDATE assistant_conversation SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
      // deleted_at is nullable; a row deleted with NULL here can never match the cutoff in
      // selectTrashBySkill.
      bindLong(0, deleted_at)
      bindLong(1, updated_at)
      bindString(2, id)
    }
    notifyQueries(2_008_641_592) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Undoes a soft delete (is_deleted 1 -> 0); deleted_at is kept and
   * message soft deletes are not touched.
   */
  public fun restoreFromTrash(updated_at: Long, id: String) {
    // The is_deleted = 1 guard means a call on a live or missing row changes nothing, so
    // updated_at is not bumped and the row is not made dirty. The deleted_at that is kept is
    // cleared later by markSynced, once an acknowledgment matches the row's updated_at.
    driver.execute(-1_583_667_645, """
    |UPDATE assistant_conversation SET is_deleted = 0, updated_at = ? WHERE id = ? AND is_deleted = 1
    """.trimMargin(), 2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(-1_583_667_645) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Clears the tombstone fields (is_deleted, deleted_at) while preserving
   * the other fields; the new updated_at makes the row dirty again.
   */
  public fun restore(updated_at: Long, id: String) {
    // Unlike restoreFromTrash, this has no is_deleted guard, so calling it on a live row still
    // bumps updated_at and makes the row dirty.
    driver.execute(-748_056_661, """
    |UPDATE assistant_conversation SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
    """.trimMargin(), 2) {
      bindLong(0, updated_at)
      bindString(1, id)
    }
    notifyQueries(-748_056_661) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Marks the Cloud-acknowledged timestamp unless the row changed after
   * the given updated_at, and restores `deleted_at = NULL` for live rows.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The updated_at <= ? guard stops a late acknowledgment from hiding a newer local edit.
    // Example: the row was pushed at updated_at 200 but edited to 250 in the meantime;
    // markSynced(300, id, 200) matches nothing, so synced_at is left as it was and selectDirty
    // still returns the row. If the stored updated_at is still 200, synced_at becomes 300 and the
    // row drops out. The CASE keeps deleted_at on deleted rows and clears it on live ones.
    driver.execute(-1_083_432_086, """
        |UPDATE assistant_conversation
        |SET synced_at = ?,
        |    deleted_at = CASE WHEN is_deleted = 0 THEN NULL ELSE deleted_at END
        |WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
      // A null synced_at stores NULL, which makes selectDirty treat the row as dirty again.
      bindLong(0, synced_at)
      bindString(1, id)
      bindLong(2, updated_at)
    }
    notifyQueries(-1_083_432_086) { emit ->
      emit("assistant_conversation")
    }
  }

  /**
   * Keeps skill_id so that each run after a table notification binds the same value. Listeners are
   * registered by table name, so a change to any conversation, not just those of this skill, makes
   * this query run again.
   */
  private inner class SelectBySkillQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_conversation", listener = listener)
    }

    /**
     * Ordering example: A was created at 10 with its last message at 50, and B was created at 40
     * with no messages. A sorts by 50 and B by 40, so A comes first. If A's last message were at
     * 40, the two would tie, and created_at DESC would put B first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-774_787_333,
        """SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE skill_id = ? AND is_deleted = 0
        |ORDER BY coalesce(last_message_at, created_at) DESC, created_at DESC""".trimMargin(),
        mapper, 1) {
      // This is the only placeholder, matching the parameter count of 1 passed above.
      bindString(0, skill_id)
    }

    override fun toString(): String = "AssistantConversation.sq:selectBySkill"
  }

  /**
   * Keeps the skill and the cutoff for re-runs. Results come newest deletion first, and restored
   * rows drop out because is_deleted must be 1.
   */
  private inner class SelectTrashBySkillQuery<out T : Any>(
    public val skill_id: String,
    public val deleted_at: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_conversation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_140_076_607,
        """SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE skill_id = ? AND is_deleted = 1 AND deleted_at >= ? ORDER BY deleted_at DESC""",
        mapper, 2) {
      bindString(0, skill_id)
      // A null cutoff binds SQL NULL, and deleted_at >= NULL is never true, so the query then
      // returns no rows at all.
      bindLong(1, deleted_at)
    }

    override fun toString(): String = "AssistantConversation.sq:selectTrashBySkill"
  }

  /**
   * Because of the is_deleted = 0 filter, a soft-deleted row gives an empty result here;
   * selectByIdAnyState returns the same row whatever its state.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_conversation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(947_746_993,
        """SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AssistantConversation.sq:selectById"
  }

  /**
   * Declared generic, though countLive always maps the single column to Long.
   */
  private inner class CountLiveQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_conversation", listener = listener)
    }

    /**
     * count(*) always yields exactly one row, which is 0 when nothing matches, so the !! in
     * countLive reads a value. Rows with a push_error are excluded here but still listed by
     * selectBySkill, so the count can be lower than that list's size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_574_060_152,
        """
        |SELECT count(*) FROM assistant_conversation WHERE skill_id = ? AND is_deleted = 0 AND push_error IS NULL
        """.trimMargin(), mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "AssistantConversation.sq:countLive"
  }

  /**
   * With no is_deleted filter, this finds live and soft-deleted rows alike; a missing id gives an
   * empty result.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("assistant_conversation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("assistant_conversation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-248_362_538,
        """SELECT assistant_conversation.id, assistant_conversation.skill_id, assistant_conversation.title, assistant_conversation.created_at, assistant_conversation.last_message_at, assistant_conversation.push_error, assistant_conversation.updated_at, assistant_conversation.is_deleted, assistant_conversation.deleted_at, assistant_conversation.synced_at FROM assistant_conversation WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Each label has the form file:query, matching the file name and label passed to the Query
     * factory in selectAll and selectDirty.
     */
    override fun toString(): String = "AssistantConversation.sq:selectByIdAnyState"
  }
}
