/*
 * Reads and writes rows of the skill_resource table through an SqlDriver, covering local edits,
 * soft deletion with a trash view, and the bookkeeping for pushing rows to a remote copy and
 * applying rows from it. Each select comes in two forms: a generic one that maps cursor columns
 * through a caller lambda, and a convenience one that builds Skill_resource or SelectLinks from
 * that lambda. Parameterised selects are backed by private inner Query classes that bind their
 * arguments and listen on the skill_resource table. Every write runs one statement and then
 * notifies that table, so listening queries re-run. Sync state lives in three columns the writes
 * share: updated_at moves on each edit, synced_at records what has been pushed, and push_error
 * parks a row the remote refused.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits notifyQueries and transaction support from TransacterImpl; the driver passed in is the
 * one every query and write in the class runs on.
 */
public class SkillResourceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists every live row across all skills, sorted by skill_id and within a skill by order_index,
   * with created_at breaking ties between equal order values. Columns are read by position, so
   * cursor indexes 0 to 18 must stay in the same order as the SELECT list. The non-null columns
   * use !!, which throws if the table holds NULL there. No arguments are bound, so the Query
   * factory with the table name is enough to re-run it when skill_resource is notified.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    push_error: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1101417820, arrayOf("skill_resource"), driver, "SkillResource.sq",
      "selectAll", """
  |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE is_deleted = 0 ORDER BY skill_id, order_index, created_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  /**
   * Convenience form that passes each column into Skill_resource in SELECT order; the other
   * no-mapper overloads follow the same pattern.
   */
  public fun selectAll(): Query<Skill_resource> = selectAll { id, skill_id, step_id, origin,
      format, title, url, body, order_index, index_status, index_error, indexed_at,
      refresh_error, push_error, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Skill_resource(
      id,
      skill_id,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Live rows of one skill in display order, read through the same positional column mapping as
   * selectAll; filtering and binding happen in SelectBySkillQuery.
   */
  public fun <T : Any> selectBySkill(skill_id: String, mapper: (
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    push_error: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySkillQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  /**
   * The lambda names its second parameter skill_id_ so it does not shadow the function's skill_id
   * argument; the row's own value goes into Skill_resource, and the WHERE clause makes it equal to
   * the argument anyway.
   */
  public fun selectBySkill(skill_id: String): Query<Skill_resource> = selectBySkill(skill_id) { id,
      skill_id_, step_id, origin, format, title, url, body, order_index, index_status, index_error,
      indexed_at, refresh_error, push_error, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Skill_resource(
      id,
      skill_id_,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Trash view for one skill: soft-deleted rows whose deleted_at is at or after the given cutoff,
   * newest deletion first. Example: with cutoff 1000 and rows deleted at 900, 1100 and 1200, the
   * result is 1200 then 1100. A null cutoff binds SQL NULL, and a comparison with NULL is never
   * true, so that call returns no rows. Rows trashed with a null deleted_at are likewise never
   * listed.
   */
  public fun <T : Any> selectTrashBySkill(
    skill_id: String,
    deleted_at: Long?,
    mapper: (
      id: String,
      skill_id: String,
      step_id: String?,
      origin: String,
      format: String,
      title: String,
      url: String?,
      body: String?,
      order_index: Long,
      index_status: String?,
      index_error: String?,
      indexed_at: Long?,
      refresh_error: String?,
      push_error: String?,
      created_at: Long,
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
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  /**
   * deleted_at_ is renamed for the same shadowing reason as skill_id_, so each Skill_resource
   * carries the row's own deletion time rather than the cutoff passed in.
   */
  public fun selectTrashBySkill(skill_id: String, deleted_at: Long?): Query<Skill_resource> =
      selectTrashBySkill(skill_id, deleted_at) { id, skill_id_, step_id, origin, format, title, url,
      body, order_index, index_status, index_error, indexed_at, refresh_error, push_error,
      created_at, updated_at, is_deleted, deleted_at_, synced_at ->
    Skill_resource(
      id,
      skill_id_,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at_,
      synced_at
    )
  }

  /**
   * Fetches one row by id only while it is live; a soft-deleted id yields an empty result, unlike
   * selectByIdAnyState.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    push_error: String?,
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
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  /**
   * id_ keeps the row's id apart from the function argument of the same name.
   */
  public fun selectById(id: String): Query<Skill_resource> = selectById(id) { id_, skill_id, step_id,
      origin, format, title, url, body, order_index, index_status, index_error, indexed_at,
      refresh_error, push_error, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Skill_resource(
      id_,
      skill_id,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Fetches one row by id whatever its is_deleted or push_error state, so trashed and refused rows
   * can still be read.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    push_error: String?,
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
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  public fun selectByIdAnyState(id: String): Query<Skill_resource> = selectByIdAnyState(id) { id_,
      skill_id, step_id, origin, format, title, url, body, order_index, index_status, index_error,
      indexed_at, refresh_error, push_error, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    Skill_resource(
      id_,
      skill_id,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Counts a skill's live rows but leaves out those with push_error set, so refused rows are not
   * counted even though they are not deleted. count(*) yields exactly one non-null row, so the !!
   * on column 0 never sees NULL.
   */
  public fun countLive(skill_id: String): Query<Long> = CountLiveQuery(skill_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns id and url of a skill's live rows whose origin is 'link' and that have no push_error;
   * url stays nullable, so a link row stored without a url comes back with null.
   */
  public fun <T : Any> selectLinks(skill_id: String, mapper: (id: String, url: String?) -> T):
      Query<T> = SelectLinksQuery(skill_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun selectLinks(skill_id: String): Query<SelectLinks> = selectLinks(skill_id) { id, url ->
    SelectLinks(
      id,
      url
    )
  }

  /**
   * Largest order_index among a skill's live rows. Soft-deleted rows do not count: live indexes 1
   * and 2 with a trashed 5 give 2. coalesce turns the NULL that max yields for no rows into 0, so
   * an empty skill and a skill whose highest index is 0 both return 0.
   */
  public fun maxOrder(skill_id: String): Query<Long> = MaxOrderQuery(skill_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Rows that need pushing: never synced (synced_at NULL) or edited since the last sync (synced_at
   * < updated_at), minus any row with push_error set. There is no is_deleted filter, so soft
   * deletes are picked up as changes too. Example: synced_at 100 and a rename at updated_at 150
   * make 100 < 150 true, so the row appears here until markSynced moves synced_at up.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    push_error: String?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1897879531, arrayOf("skill_resource"), driver, "SkillResource.sq",
      "selectDirty", """
  |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE (synced_at IS NULL OR synced_at < updated_at) AND push_error IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getLong(18)
    )
  }

  public fun selectDirty(): Query<Skill_resource> = selectDirty { id, skill_id, step_id, origin,
      format, title, url, body, order_index, index_status, index_error, indexed_at,
      refresh_error, push_error, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Skill_resource(
      id,
      skill_id,
      step_id,
      origin,
      format,
      title,
      url,
      body,
      order_index,
      index_status,
      index_error,
      indexed_at,
      refresh_error,
      push_error,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Creates a local row; index_status, index_error, indexed_at, refresh_error, push_error,
   * is_deleted, deleted_at and synced_at are not in the column list and take whatever the table
   * defines for them.
   */
  public fun insert(
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Bind positions are zero-based and follow the placeholder order in VALUES; the 11 passed to
    // execute is the parameter count and must match the number of placeholders.
    driver.execute(985409402, """
        |INSERT INTO skill_resource(id, skill_id, step_id, origin, format, title, url, body, order_index, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, skill_id)
          // Passing null to bindString binds SQL NULL, which is how an absent step_id, url or body
          // is stored.
          bindString(2, step_id)
          bindString(3, origin)
          bindString(4, format)
          bindString(5, title)
          bindString(6, url)
          bindString(7, body)
          bindLong(8, order_index)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
    // Notifying skill_resource re-runs every listening query from this class, since all of them
    // register on that one table name.
    notifyQueries(985409402) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Changing the title also sets updated_at, which is what puts the row back into selectDirty once
   * it is later than synced_at.
   */
  public fun rename(
    title: String,
    updated_at: Long,
    id: String,
  ) {
    // Matches by id alone, so a soft-deleted row can be renamed too; an unknown id updates no rows
    // and raises no error.
    driver.execute(1234607103, """UPDATE skill_resource SET title = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, title)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1234607103) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Replaces title, body and format in a single statement, so they change together; a null body
   * clears the stored text.
   */
  public fun updateText(
    title: String,
    body: String?,
    format: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1576370647,
        """UPDATE skill_resource SET title = ?, body = ?, format = ?, updated_at = ? WHERE id = ?""",
        5) {
          bindString(0, title)
          bindString(1, body)
          bindString(2, format)
          bindLong(3, updated_at)
          bindString(4, id)
        }
    notifyQueries(1576370647) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Moves one row in its skill's ordering. Nothing renumbers the other rows, so two rows may share
   * an order_index, and the selects then fall back to created_at to order them.
   */
  public fun setOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1350401907,
        """UPDATE skill_resource SET order_index = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1350401907) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Overwrites a row with the remote's values, including its skill and step, and sets push_error
   * to NULL so the row is counted and can be pushed again. synced_at is left untouched, so whether
   * the row then shows in selectDirty depends on the updated_at passed compared with the synced_at
   * already stored. is_deleted and deleted_at are not changed here.
   */
  public fun updateFromRemote(
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    updated_at: Long,
    id: String,
  ) {
    // Fourteen placeholders: thirteen SET values, then the id in the WHERE clause, which is why id
    // is the last parameter and binds at index 13.
    driver.execute(1734060474, """
        |UPDATE skill_resource
        |SET skill_id = ?, step_id = ?, origin = ?, format = ?, title = ?, url = ?, body = ?, order_index = ?,
        |    index_status = ?, index_error = ?, indexed_at = ?, refresh_error = ?, push_error = NULL, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 14) {
          bindString(0, skill_id)
          bindString(1, step_id)
          bindString(2, origin)
          bindString(3, format)
          bindString(4, title)
          bindString(5, url)
          bindString(6, body)
          bindLong(7, order_index)
          bindString(8, index_status)
          bindString(9, index_error)
          bindLong(10, indexed_at)
          bindString(11, refresh_error)
          bindLong(12, updated_at)
          bindString(13, id)
        }
    notifyQueries(1734060474) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Inserts a row first seen on the remote along with its index and refresh state; push_error,
   * is_deleted, deleted_at and synced_at are left to the table's defaults.
   */
  public fun insertFromRemote(
    id: String,
    skill_id: String,
    step_id: String?,
    origin: String,
    format: String,
    title: String,
    url: String?,
    body: String?,
    order_index: Long,
    index_status: String?,
    index_error: String?,
    indexed_at: Long?,
    refresh_error: String?,
    created_at: Long,
    updated_at: Long,
  ) {
    driver.execute(-1059289174, """
        |INSERT INTO skill_resource(id, skill_id, step_id, origin, format, title, url, body, order_index,
        |    index_status, index_error, indexed_at, refresh_error, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, skill_id)
          bindString(2, step_id)
          bindString(3, origin)
          bindString(4, format)
          bindString(5, title)
          bindString(6, url)
          bindString(7, body)
          bindLong(8, order_index)
          bindString(9, index_status)
          bindString(10, index_error)
          bindLong(11, indexed_at)
          bindString(12, refresh_error)
          bindLong(13, created_at)
          bindLong(14, updated_at)
        }
    notifyQueries(-1059289174) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Records that the remote rejected this row: push_error keeps the reason and synced_at is set to
   * the row's current updated_at, so the row leaves selectDirty, countLive and selectLinks.
   * Passing a null push_error only advances synced_at, which marks the current version as synced
   * without parking it.
   */
  public fun markRefused(push_error: String?, id: String) {
    driver.execute(-1908256990,
        """UPDATE skill_resource SET push_error = ?, synced_at = updated_at WHERE id = ?""", 2) {
          bindString(0, push_error)
          bindString(1, id)
        }
    notifyQueries(-1908256990) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Moves a row to the trash by flagging it rather than removing it, and bumps updated_at so the
   * deletion is selected as a change to push. A null deleted_at still flags the row but keeps it
   * out of selectTrashBySkill, whose deleted_at >= ? test cannot match NULL.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1276721846,
        """UPDATE skill_resource SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1276721846) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Brings a trashed row back and clears push_error, but only while is_deleted is 1, so calling it
   * on a live row changes nothing, not even updated_at. deleted_at is kept; markSynced clears it
   * later, when it runs for the row while is_deleted is 0.
   */
  public fun restoreFromTrash(updated_at: Long, id: String) {
    driver.execute(650943041,
        """UPDATE skill_resource SET is_deleted = 0, push_error = NULL, updated_at = ? WHERE id = ? AND is_deleted = 1""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(650943041) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Runs whatever the row's state, clears deleted_at at once and leaves push_error as it is, so a
   * refused row stays excluded from selectDirty, countLive and selectLinks after this restore.
   */
  public fun restore(updated_at: Long, id: String) {
    driver.execute(-376699411,
        """UPDATE skill_resource SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-376699411) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Stamps a row as pushed only if it has not been edited past the given updated_at, which acts as
   * a ceiling. Example: a version at updated_at 100 is pushed, then a local rename sets 120;
   * markSynced(…, id, 100) checks 120 <= 100, updates nothing, and the row stays in selectDirty.
   * The same statement clears deleted_at on live rows, so a restored row loses its old deletion
   * time once synced.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The CASE keeps deleted_at on trashed rows so the trash view can still filter and sort them
    // by deletion time.
    driver.execute(-1815351832, """
        |UPDATE skill_resource
        |SET synced_at = ?,
        |    deleted_at = CASE WHEN is_deleted = 0 THEN NULL ELSE deleted_at END
        |WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          // synced_at binds at index 0 and the updated_at guard binds last at index 2, following
          // placeholder order rather than the parameter list.
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(-1815351832) { emit ->
      emit("skill_resource")
    }
  }

  /**
   * Backs selectBySkill: keeps the bound skill_id and runs the select each time the Query
   * executes, with listeners on skill_resource so any write in this class triggers a re-run.
   */
  private inner class SelectBySkillQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This table name must match the one emitted by notifyQueries, or the listener would never be
     * called.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    /**
     * Ordered by order_index then created_at, so rows that share an index come out with the lower
     * created_at first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(153021373, """
    |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE skill_id = ? AND is_deleted = 0 ORDER BY order_index, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, skill_id)
    }

    /**
     * The text names the source file and query label, and is what appears when the Query is
     * printed.
     */
    override fun toString(): String = "SkillResource.sq:selectBySkill"
  }

  /**
   * Backs selectTrashBySkill, holding both bound values; they bind in the order they appear in the
   * WHERE clause.
   */
  private inner class SelectTrashBySkillQuery<out T : Any>(
    public val skill_id: String,
    public val deleted_at: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1162855361, """
    |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE skill_id = ? AND is_deleted = 1 AND deleted_at >= ? ORDER BY deleted_at DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, skill_id)
      // A null cutoff binds SQL NULL, which makes deleted_at >= ? unknown for every row, so
      // nothing matches.
      bindLong(1, deleted_at)
    }

    override fun toString(): String = "SkillResource.sq:selectTrashBySkill"
  }

  /**
   * Backs selectById; the is_deleted = 0 filter is the only difference from
   * SelectByIdAnyStateQuery.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(215827247, """
    |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SkillResource.sq:selectById"
  }

  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    /**
     * No state filter at all, so the row comes back whether live, trashed or refused.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-271141292,
        """
    |SELECT skill_resource.id, skill_resource.skill_id, skill_resource.step_id, skill_resource.origin, skill_resource.format, skill_resource.title, skill_resource.url, skill_resource.body, skill_resource.order_index, skill_resource.index_status, skill_resource.index_error, skill_resource.indexed_at, skill_resource.refresh_error, skill_resource.push_error, skill_resource.created_at, skill_resource.updated_at, skill_resource.is_deleted, skill_resource.deleted_at, skill_resource.synced_at FROM skill_resource WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SkillResource.sq:selectByIdAnyState"
  }

  private inner class CountLiveQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    /**
     * The push_error IS NULL test, absent from selectBySkill, means this count can be lower than
     * the number of rows selectBySkill returns for the same skill.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1966091834, """SELECT count(*) FROM skill_resource WHERE skill_id = ? AND is_deleted = 0 AND push_error IS NULL""",
        mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "SkillResource.sq:countLive"
  }

  private inner class SelectLinksQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    /**
     * 'link' is a literal in the SQL, so rows with any other origin value are never returned,
     * whatever their url.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1890495492, """SELECT id, url FROM skill_resource WHERE skill_id = ? AND is_deleted = 0 AND origin = 'link' AND push_error IS NULL""",
        mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "SkillResource.sq:selectLinks"
  }

  private inner class MaxOrderQuery<out T : Any>(
    public val skill_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("skill_resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("skill_resource", listener = listener)
    }

    /**
     * Only live rows feed max; coalesce is applied after it, so it matters only when the skill has
     * no live rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1937107147, """SELECT coalesce(max(order_index), 0) FROM skill_resource WHERE skill_id = ? AND is_deleted = 0""",
        mapper, 1) {
      bindString(0, skill_id)
    }

    override fun toString(): String = "SkillResource.sq:maxOrder"
  }
}
