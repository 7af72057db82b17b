/*
 * Wraps SQL access to the pomodoro_item table over an SqlDriver. Read methods return lazy Query
 * objects that map each cursor row by column position, either into a caller's mapper or into a
 * Pomodoro_item, and each write method runs one parameterized statement. Every write ends with
 * notifyQueries for "pomodoro_item", and every query registers its listeners under that same table
 * name, so any insert, update, soft delete or restore makes the live queries on this table re-run.
 * Rows are soft-deleted through is_deleted and deleted_at; most reads filter on is_deleted = 0,
 * but selectDirty and selectByIdAnyState do not. Sync bookkeeping compares synced_at with
 * updated_at: edits move updated_at forward, and markSynced records a sync only if no newer edit
 * has landed.
 */
package com.valriza.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class PomodoroItemQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Builds a lazy query for one session's live items; nothing runs until the caller executes it.
   * Because ORDER BY starts with completed, a row with completed 0 comes before every row with 1,
   * whatever its priority, and ties fall back to priority, order_index, then created_at. The
   * lambda reads columns 0 to 14 by position, so its index order must match the SELECT list in
   * SelectBySessionQuery. Non-null columns use !!, which throws NullPointerException if that
   * column holds NULL. The five nullable columns (custom_title, completed_at, estimated_minutes,
   * deleted_at, synced_at) pass through as null.
   */
  fun <T : Any> selectBySession(session_id: String, mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectBySessionQuery(session_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Forwards to the generic overload with a mapper that copies the fifteen values into
   * Pomodoro_item in column order. The lambda's session_id_ keeps the function's session_id
   * parameter from being shadowed.
   */
  fun selectBySession(session_id: String): Query<Pomodoro_item> = selectBySession(session_id) { id, session_id_, source_type, source_id, custom_title, priority, order_index, completed, completed_at, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id,
      session_id_,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Looks up one item by id among non-deleted rows only, so a soft-deleted id yields no row and
   * executeAsOneOrNull returns null. selectByIdAnyState is the variant that ignores is_deleted.
   */
  fun <T : Any> selectById(id: String, mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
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
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Wraps the row in Pomodoro_item; the lambda names it id_ so it does not shadow the id
   * parameter.
   */
  fun selectById(id: String): Query<Pomodoro_item> = selectById(id) { id_, session_id, source_type, source_id, custom_title, priority, order_index, completed, completed_at, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id_,
      session_id,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Finds a live item in a session whose source_type and source_id both match. The SQL ends with
   * LIMIT 1 and has no ORDER BY, so if several live rows share that triple, only one comes back
   * and which one is not fixed.
   */
  fun <T : Any> selectBySourceInSession(
    session_id: String,
    source_type: String,
    source_id: String,
    mapper: (
      id: String,
      session_id: String,
      source_type: String,
      source_id: String,
      custom_title: String?,
      priority: Long,
      order_index: Long,
      completed: Long,
      completed_at: Long?,
      estimated_minutes: Long?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?,
    ) -> T,
  ): Query<T> = SelectBySourceInSessionQuery(session_id, source_type, source_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Default overload that maps the single matching row, if any, into Pomodoro_item.
   */
  fun selectBySourceInSession(
    session_id: String,
    source_type: String,
    source_id: String,
  ): Query<Pomodoro_item> = selectBySourceInSession(session_id, source_type, source_id) {
      // The underscored names keep the three filter parameters of the enclosing function from
      // being shadowed inside the lambda.
      id, session_id_, source_type_, source_id_, custom_title, priority, order_index, completed,
      completed_at, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id,
      session_id_,
      source_type_,
      source_id_,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the highest order_index among the session's live items, or -1 when there are none,
   * because COALESCE turns the NULL that MAX gives over zero rows into -1. So max + 1 is the next
   * slot: orders 0, 1 and 4 give 4 and then 5, while an empty session gives -1 and then 0.
   * Soft-deleted rows are excluded, so their indexes can be handed out again. COALESCE never
   * yields NULL, so the !! here does not throw.
   */
  fun maxOrderInSession(session_id: String): Query<Long> =
      MaxOrderInSessionQuery(session_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the same live rows of one session as selectBySession, but ordered only by order_index,
   * so completion and priority do not move items. Rows that tie on order_index come back in no
   * fixed order.
   */
  fun <T : Any> selectActiveItemsBySession(session_id: String, mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = SelectActiveItemsBySessionQuery(session_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Default overload mapping each row into Pomodoro_item with the same positional copy as the
   * other overloads.
   */
  fun selectActiveItemsBySession(session_id: String): Query<Pomodoro_item> =
      selectActiveItemsBySession(session_id) { id, session_id_, source_type, source_id, custom_title,
      priority, order_index, completed, completed_at, estimated_minutes, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id,
      session_id_,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Selects rows that need sync: those never synced (synced_at NULL) and those edited since their
   * last sync (synced_at < updated_at). For example, updated_at 200 with synced_at 150 is dirty,
   * and with synced_at 200 it is not. There is no is_deleted filter and no session filter, so
   * soft-deleted rows in every session appear once softDelete has moved their updated_at. Because
   * this query takes no parameters, it uses the plain Query constructor with the table list, file
   * name, label and SQL instead of a private subclass.
   */
  fun <T : Any> selectDirty(mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(-1982448896, arrayOf("pomodoro_item"), driver, "PomodoroItem.sq",
      "selectDirty",
      "SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item WHERE synced_at IS NULL OR synced_at < updated_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Default overload mapping each dirty row into Pomodoro_item.
   */
  fun selectDirty(): Query<Pomodoro_item> = selectDirty { id, session_id, source_type, source_id,
      custom_title, priority, order_index, completed, completed_at, estimated_minutes, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id,
      session_id,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns the row for an id whether it is live or soft-deleted, because the SQL has no
   * is_deleted filter. The returned is_deleted and deleted_at values tell the two cases apart.
   */
  fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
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
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Default overload; the lambda's id_ avoids shadowing the id parameter.
   */
  fun selectByIdAnyState(id: String): Query<Pomodoro_item> = selectByIdAnyState(id) { id_,
      session_id, source_type, source_id, custom_title, priority, order_index, completed,
      completed_at, estimated_minutes, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id_,
      session_id,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Returns all live items across every session, ordered by order_index alone. Nothing groups by
   * session_id, so order values from different sessions interleave: two sessions that each hold
   * orders 0 and 1 come back as 0, 0, 1, 1.
   */
  fun <T : Any> selectAll(mapper: (
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1289552975, arrayOf("pomodoro_item"), driver, "PomodoroItem.sq",
      "selectAll",
      "SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item WHERE is_deleted = 0 ORDER BY order_index"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)
    )
  }

  /**
   * Default overload mapping every live row into Pomodoro_item.
   */
  fun selectAll(): Query<Pomodoro_item> = selectAll { id, session_id, source_type, source_id,
      custom_title, priority, order_index, completed, completed_at, estimated_minutes, created_at,
      updated_at, is_deleted, deleted_at, synced_at ->
    Pomodoro_item(
      id,
      session_id,
      source_type,
      source_id,
      custom_title,
      priority,
      order_index,
      completed,
      completed_at,
      estimated_minutes,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Issues a plain INSERT, not an upsert, with twelve columns. is_deleted, deleted_at and
   * synced_at are not listed, so they take whatever defaults the table defines. If synced_at
   * starts as NULL, selectDirty reports the new row until markSynced succeeds for it.
   */
  fun insert(
    id: String,
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
  ) {
    // The same number identifies this statement to the driver and to notifyQueries. The 12 is the
    // count of ? placeholders and must match the binds below. trimMargin strips each line up to
    // its '|', so the SQL carries no indentation.
    driver.execute(-1263850065, """
        |INSERT INTO pomodoro_item(
        |    id, session_id, source_type, source_id, custom_title, priority,
        |    order_index, completed, completed_at, estimated_minutes, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind indexes are zero-based and follow the order of the placeholders in the SQL.
          bindString(0, id)
          bindString(1, session_id)
          bindString(2, source_type)
          bindString(3, source_id)
          // A null custom_title binds SQL NULL; the nullable Long binds below work the same way.
          bindString(4, custom_title)
          bindLong(5, priority)
          bindLong(6, order_index)
          bindLong(7, completed)
          bindLong(8, completed_at)
          bindLong(9, estimated_minutes)
          bindLong(10, created_at)
          bindLong(11, updated_at)
        }
    // Runs after the statement so that every query listening on pomodoro_item re-executes and sees
    // the new row. Inside a TransacterImpl transaction, the notification is held until the
    // transaction completes.
    notifyQueries(-1263850065) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Sets the completion flag and time and moves updated_at forward, which makes the row dirty
   * again for selectDirty. The method does not check that completed and completed_at agree. It has
   * no is_deleted filter, so it also changes soft-deleted rows.
   */
  fun updateCompleted(
    completed: Long,
    completed_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // id is bound last because its placeholder sits in WHERE, after the three SET values.
    driver.execute(564869452, """
        |UPDATE pomodoro_item
        |SET completed = ?, completed_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindLong(0, completed)
          bindLong(1, completed_at)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(564869452) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Changes only priority and updated_at. Priority is the second sort key in selectBySession, so a
   * change reorders that list among rows with the same completed value.
   */
  fun updatePriority(
    priority: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-547794301, """
        |UPDATE pomodoro_item
        |SET priority = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, priority)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-547794301) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Writes one item's order_index and shifts no other rows, so moving an item onto a taken index
   * leaves two rows with equal values until the others are updated. Wrapping a reorder of many
   * rows in transaction { } makes listeners fire once at the end instead of after each call.
   */
  fun updateOrder(
    order_index: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1534030543, """
        |UPDATE pomodoro_item
        |SET order_index = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, order_index)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1534030543) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Marks a row deleted instead of removing it: is_deleted becomes 1, deleted_at takes the given
   * time (null binds NULL), and updated_at moves so selectDirty reports the row. Afterwards the
   * row disappears from every read except selectDirty and selectByIdAnyState until restore is
   * called.
   */
  fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1912594837, """UPDATE pomodoro_item SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1912594837) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Records a sync only if the row has not changed since the caller read it: the WHERE clause
   * requires the stored updated_at to be at most the value passed in. For example, a push sends a
   * row with updated_at 100, and meanwhile an edit sets it to 120; markSynced(t, id, 100) then
   * matches no row, so the row stays dirty. updated_at itself is left unchanged, because moving it
   * would make the row dirty again. The row leaves selectDirty only when synced_at is at least
   * updated_at.
   */
  fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    // The parameters follow the placeholders: synced_at, then id, then the updated_at guard, which
    // differs from the order used by the other updates.
    driver.execute(-709701219, """UPDATE pomodoro_item SET synced_at = ? WHERE id = ? AND updated_at <= ?""",
        3) {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    // The notification is emitted even when the guard matched no row, so listeners may re-run
    // without any change.
    notifyQueries(-709701219) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Overwrites every column except id, is_deleted, deleted_at and synced_at, so a soft-deleted row
   * stays deleted. created_at is written too, so passing a different value replaces the stored
   * creation time.
   */
  fun update(
    session_id: String,
    source_type: String,
    source_id: String,
    custom_title: String?,
    priority: Long,
    order_index: Long,
    completed: Long,
    completed_at: Long?,
    estimated_minutes: Long?,
    created_at: Long,
    updated_at: Long,
    id: String,
  ) {
    // id takes the twelfth placeholder, bind index 11, after the eleven SET values.
    driver.execute(-918903873, """
        |UPDATE pomodoro_item
        |SET session_id = ?, source_type = ?, source_id = ?, custom_title = ?, priority = ?, order_index = ?, completed = ?, completed_at = ?, estimated_minutes = ?, created_at = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 12) {
          bindString(0, session_id)
          bindString(1, source_type)
          bindString(2, source_id)
          bindString(3, custom_title)
          bindLong(4, priority)
          bindLong(5, order_index)
          bindLong(6, completed)
          bindLong(7, completed_at)
          bindLong(8, estimated_minutes)
          bindLong(9, created_at)
          bindLong(10, updated_at)
          bindString(11, id)
        }
    notifyQueries(-918903873) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Sets estimated_minutes, where null clears it, and moves updated_at so the change reaches
   * selectDirty.
   */
  fun updateEstimatedMinutes(
    estimated_minutes: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-626441502, """UPDATE pomodoro_item SET estimated_minutes = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindLong(0, estimated_minutes)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-626441502) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Writes title and estimate in one statement. Both are nullable, so passing null clears that
   * field instead of leaving it unchanged.
   */
  fun updateQuick(
    custom_title: String?,
    estimated_minutes: Long?,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1535971694, """UPDATE pomodoro_item SET custom_title = ?, estimated_minutes = ?, updated_at = ? WHERE id = ?""",
        4) {
          bindString(0, custom_title)
          bindLong(1, estimated_minutes)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1535971694) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * Reverses softDelete: is_deleted goes back to 0, deleted_at is set to NULL in the SQL itself,
   * and updated_at moves so the restore reaches selectDirty. The row counts again in the filtered
   * reads and in maxOrderInSession, and its order_index is left as it was.
   */
  fun restore(updated_at: Long, id: String) {
    driver.execute(-1384266152, """UPDATE pomodoro_item SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
        2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1384266152) { emit ->
      emit("pomodoro_item")
    }
  }

  /**
   * A Query subclass for one parameterized select. It keeps the bound session_id and registers
   * listeners under pomodoro_item, the key every write emits. execute runs the SQL afresh each
   * time the query is read, using the cursor mapper supplied by the Query read method.
   */
  private inner class SelectBySessionQuery<out T : Any>(
    public val session_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    /**
     * The trailing 1 is the placeholder count; session_id fills index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1036902803, """
    |SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item
    |WHERE session_id = ? AND is_deleted = 0
    |ORDER BY completed, priority, order_index, created_at
    """.trimMargin(), mapper, 1) {
      bindString(0, session_id)
    }

    /**
     * The name returned here is the query's file and label, which identifies it when the query is
     * printed.
     */
    override fun toString(): String = "PomodoroItem.sq:selectBySession"
  }

  /**
   * Holds the id for a live-row lookup. Its listener hooks use the same table key as the other
   * query classes.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    /**
     * One placeholder: the id, bound at index 0, and the is_deleted = 0 filter is fixed in the
     * SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1321477860, """
    |SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item WHERE id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PomodoroItem.sq:selectById"
  }

  /**
   * Holds the three filter values; execute binds them in the order they appear in WHERE.
   */
  private inner class SelectBySourceInSessionQuery<out T : Any>(
    public val session_id: String,
    public val source_type: String,
    public val source_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    /**
     * The 3 matches the three placeholders bound below at indexes 0 to 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1149330605, """
    |SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item
    |WHERE session_id = ?
    |  AND source_type = ?
    |  AND source_id = ?
    |  AND is_deleted = 0
    |LIMIT 1
    """.trimMargin(), mapper, 3) {
      bindString(0, session_id)
      bindString(1, source_type)
      bindString(2, source_id)
    }

    override fun toString(): String = "PomodoroItem.sq:selectBySourceInSession"
  }

  /**
   * Reads a single aggregate row whose only column, max_order, is read at index 0 by the mapper in
   * maxOrderInSession.
   */
  private inner class MaxOrderInSessionQuery<out T : Any>(
    public val session_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    /**
     * MAX over an empty match is NULL, which COALESCE turns into -1 before it reaches the cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1257092143, """
    |SELECT COALESCE(MAX(order_index), -1) AS max_order
    |FROM pomodoro_item
    |WHERE session_id = ? AND is_deleted = 0
    """.trimMargin(), mapper, 1) {
      bindString(0, session_id)
    }

    override fun toString(): String = "PomodoroItem.sq:maxOrderInSession"
  }

  /**
   * Holds the session_id for the order_index-sorted read of that session's live rows.
   */
  private inner class SelectActiveItemsBySessionQuery<out T : Any>(
    public val session_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1727484393, """
    |SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item
    |WHERE session_id = ? AND is_deleted = 0
    |ORDER BY order_index
    """.trimMargin(), mapper, 1) {
      bindString(0, session_id)
    }

    override fun toString(): String = "PomodoroItem.sq:selectActiveItemsBySession"
  }

  /**
   * Holds the id for a lookup that ignores is_deleted, so soft-deleted rows are found too.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pomodoro_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pomodoro_item", listener = listener)
    }

    /**
     * The WHERE clause tests id alone, and SELECT returns the same fifteen columns as the other
     * row queries, so the shared positional mapper applies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1854739721, """
    |SELECT pomodoro_item.id, pomodoro_item.session_id, pomodoro_item.source_type, pomodoro_item.source_id, pomodoro_item.custom_title, pomodoro_item.priority, pomodoro_item.order_index, pomodoro_item.completed, pomodoro_item.completed_at, pomodoro_item.estimated_minutes, pomodoro_item.created_at, pomodoro_item.updated_at, pomodoro_item.is_deleted, pomodoro_item.deleted_at, pomodoro_item.synced_at FROM pomodoro_item WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label identifies this query when it is printed.
     */
    override fun toString(): String = "PomodoroItem.sq:selectByIdAnyState"
  }
}
