/*
 * Stores and reads user_profile rows through a SqlDriver, with soft deletion and a sync marker.
 * Each read has two forms: a generic one that hands a 21-argument mapper the cursor columns by
 * position, and an overload whose mapper builds a User_profile. Reads return Query objects
 * listening on the "user_profile" table key. Every write runs one statement and then calls
 * notifyQueries with that same key, so live queries re-run after any change. A row counts as dirty
 * while synced_at is NULL or smaller than updated_at; update, softDelete and restore set
 * updated_at, and markSynced sets synced_at.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers group these writes in one transaction; the driver given
 * here runs every statement and backs both inner query classes.
 */
public class UserProfileQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * LIMIT 1 gives at most one row with is_deleted = 0, and an empty result when there is none.
   * Columns reach the mapper in SELECT order: indexes 0–8 are read as text and 9–18 as Long, both
   * with !!, so a NULL in any of them throws NullPointerException while mapping. Only 19 and 20
   * (deleted_at, synced_at) may be null. Reordering the SELECT list means renumbering every getter
   * here.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(1_779_176_997, arrayOf("user_profile"), driver, "UserProfile.sq", "selectAll", """SELECT user_profile.id, user_profile.fullname, user_profile.email, user_profile.avatar_url, user_profile.bio, user_profile.language, user_profile.theme_mode, user_profile.finance_default_period, user_profile.finance_default_currency, user_profile.pomodoro_focus_min, user_profile.pomodoro_short_break_min, user_profile.pomodoro_long_break_min, user_profile.notify_habits, user_profile.notify_deadlines, user_profile.notify_pomodoro_end, user_profile.notify_budget_alerts, user_profile.created_at, user_profile.updated_at, user_profile.is_deleted, user_profile.deleted_at, user_profile.synced_at FROM user_profile WHERE is_deleted = 0 LIMIT 1""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
    )
  }

  /**
   * Passes the mapper's arguments positionally to the User_profile constructor, so the lambda's
   * parameter order must match both the SELECT columns and that constructor.
   */
  public fun selectAll(): Query<User_profile> = selectAll { id, fullname, email, avatar_url, bio,
      language, theme_mode, finance_default_period, finance_default_currency, pomodoro_focus_min,
      pomodoro_short_break_min, pomodoro_long_break_min, notify_habits, notify_deadlines,
      notify_pomodoro_end, notify_budget_alerts, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    User_profile(
      id,
      fullname,
      email,
      avatar_url,
      bio,
      language,
      theme_mode,
      finance_default_period,
      finance_default_currency,
      pomodoro_focus_min,
      pomodoro_short_break_min,
      pomodoro_long_break_min,
      notify_habits,
      notify_deadlines,
      notify_pomodoro_end,
      notify_budget_alerts,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Unlike the constant-SQL reads, this builds a SelectByIdQuery holding the id, which binds it on
   * each run. The same positional column reads and !! checks as selectAll apply here. A
   * soft-deleted row gives an empty result.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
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
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
    )
  }

  /**
   * The first lambda parameter is named id_ because the name id is already taken by this method's
   * parameter; both refer to the same value once a row matches.
   */
  public fun selectById(id: String): Query<User_profile> = selectById(id) { id_, fullname, email,
      avatar_url, bio, language, theme_mode, finance_default_period, finance_default_currency,
      pomodoro_focus_min, pomodoro_short_break_min, pomodoro_long_break_min, notify_habits,
      notify_deadlines, notify_pomodoro_end, notify_budget_alerts, created_at, updated_at,
      is_deleted, deleted_at, synced_at ->
    User_profile(
      id_,
      fullname,
      email,
      avatar_url,
      bio,
      language,
      theme_mode,
      finance_default_period,
      finance_default_currency,
      pomodoro_focus_min,
      pomodoro_short_break_min,
      pomodoro_long_break_min,
      notify_habits,
      notify_deadlines,
      notify_pomodoro_end,
      notify_budget_alerts,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * No is_deleted filter and no LIMIT: every row whose changes have not been confirmed is
   * returned, soft-deleted rows included. For example, updated_at 200 with synced_at 150 is
   * returned, as is any row with synced_at NULL; synced_at 200 is not.
   */
  public fun <T : Any> selectDirty(mapper: (
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
    created_at: Long,
    updated_at: Long,
    is_deleted: Long,
    deleted_at: Long?,
    synced_at: Long?,
  ) -> T): Query<T> = Query(394_800_982, arrayOf("user_profile"), driver, "UserProfile.sq", "selectDirty", """SELECT user_profile.id, user_profile.fullname, user_profile.email, user_profile.avatar_url, user_profile.bio, user_profile.language, user_profile.theme_mode, user_profile.finance_default_period, user_profile.finance_default_currency, user_profile.pomodoro_focus_min, user_profile.pomodoro_short_break_min, user_profile.pomodoro_long_break_min, user_profile.notify_habits, user_profile.notify_deadlines, user_profile.notify_pomodoro_end, user_profile.notify_budget_alerts, user_profile.created_at, user_profile.updated_at, user_profile.is_deleted, user_profile.deleted_at, user_profile.synced_at FROM user_profile WHERE synced_at IS NULL OR synced_at < updated_at""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
    )
  }

  /**
   * Same positional mapping into User_profile as the other overloads; argument order must match
   * the constructor.
   */
  public fun selectDirty(): Query<User_profile> = selectDirty { id, fullname, email, avatar_url, bio,
      language, theme_mode, finance_default_period, finance_default_currency, pomodoro_focus_min,
      pomodoro_short_break_min, pomodoro_long_break_min, notify_habits, notify_deadlines,
      notify_pomodoro_end, notify_budget_alerts, created_at, updated_at, is_deleted, deleted_at,
      synced_at ->
    User_profile(
      id,
      fullname,
      email,
      avatar_url,
      bio,
      language,
      theme_mode,
      finance_default_period,
      finance_default_currency,
      pomodoro_focus_min,
      pomodoro_short_break_min,
      pomodoro_long_break_min,
      notify_habits,
      notify_deadlines,
      notify_pomodoro_end,
      notify_budget_alerts,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * Matches on id alone, so soft-deleted rows are returned too, with is_deleted = 1 and their
   * deleted_at. This lets a caller tell a deleted row from a missing one, which selectById cannot.
   */
  public fun <T : Any> selectByIdAnyState(id: String, mapper: (
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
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
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19),
      cursor.getLong(20),
    )
  }

  /**
   * Named id_ for the same reason as in selectById: the method's own id parameter already uses
   * that name.
   */
  public fun selectByIdAnyState(id: String): Query<User_profile> = selectByIdAnyState(id) { id_,
      fullname, email, avatar_url, bio, language, theme_mode, finance_default_period,
      finance_default_currency, pomodoro_focus_min, pomodoro_short_break_min,
      pomodoro_long_break_min, notify_habits, notify_deadlines, notify_pomodoro_end,
      notify_budget_alerts, created_at, updated_at, is_deleted, deleted_at, synced_at ->
    User_profile(
      id_,
      fullname,
      email,
      avatar_url,
      bio,
      language,
      theme_mode,
      finance_default_period,
      finance_default_currency,
      pomodoro_focus_min,
      pomodoro_short_break_min,
      pomodoro_long_break_min,
      notify_habits,
      notify_deadlines,
      notify_pomodoro_end,
      notify_budget_alerts,
      created_at,
      updated_at,
      is_deleted,
      deleted_at,
      synced_at
    )
  }

  /**
   * INSERT OR REPLACE sets only the 18 listed columns. When a row conflicts, SQLite deletes it
   * before inserting, so the old row's is_deleted, deleted_at and synced_at values are not kept.
   * The new row takes the column defaults for those three.
   */
  public fun upsert(
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // The count 18 must equal the number of ? placeholders and of bind calls; binds 0–17 follow
    // the column list order.
    driver.execute(586_265_103, """
        |INSERT OR REPLACE INTO user_profile(
        |    id, fullname, email, avatar_url, bio, language, theme_mode,
        |    finance_default_period, finance_default_currency,
        |    pomodoro_focus_min, pomodoro_short_break_min, pomodoro_long_break_min,
        |    notify_habits, notify_deadlines, notify_pomodoro_end, notify_budget_alerts,
        |    created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          bindString(0, id)
          bindString(1, fullname)
          bindString(2, email)
          bindString(3, avatar_url)
          bindString(4, bio)
          bindString(5, language)
          bindString(6, theme_mode)
          bindString(7, finance_default_period)
          bindString(8, finance_default_currency)
          bindLong(9, pomodoro_focus_min)
          bindLong(10, pomodoro_short_break_min)
          bindLong(11, pomodoro_long_break_min)
          bindLong(12, notify_habits)
          bindLong(13, notify_deadlines)
          bindLong(14, notify_pomodoro_end)
          bindLong(15, notify_budget_alerts)
          bindLong(16, created_at)
          bindLong(17, updated_at)
        }
    // Emitting "user_profile" reaches every Query built in this class, since all of them listen on
    // that key.
    notifyQueries(586_265_103) { emit ->
      emit("user_profile")
    }
  }

  /**
   * Same columns and bindings as upsert, but a plain INSERT. A conflict on a unique key raises an
   * error instead of replacing the row, and the notification below is not reached.
   */
  public fun insert(
    id: String,
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
    created_at: Long,
    updated_at: Long,
  ) {
    // Eighteen placeholders bound in column order, as in upsert.
    driver.execute(240_868_249, """
        |INSERT INTO user_profile(
        |    id, fullname, email, avatar_url, bio, language, theme_mode,
        |    finance_default_period, finance_default_currency,
        |    pomodoro_focus_min, pomodoro_short_break_min, pomodoro_long_break_min,
        |    notify_habits, notify_deadlines, notify_pomodoro_end, notify_budget_alerts,
        |    created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          bindString(0, id)
          bindString(1, fullname)
          bindString(2, email)
          bindString(3, avatar_url)
          bindString(4, bio)
          bindString(5, language)
          bindString(6, theme_mode)
          bindString(7, finance_default_period)
          bindString(8, finance_default_currency)
          bindLong(9, pomodoro_focus_min)
          bindLong(10, pomodoro_short_break_min)
          bindLong(11, pomodoro_long_break_min)
          bindLong(12, notify_habits)
          bindLong(13, notify_deadlines)
          bindLong(14, notify_pomodoro_end)
          bindLong(15, notify_budget_alerts)
          bindLong(16, created_at)
          bindLong(17, updated_at)
        }
    notifyQueries(240_868_249) { emit ->
      emit("user_profile")
    }
  }

  /**
   * id comes last because it fills the WHERE placeholder, bound at index 16 after the 16 SET
   * values. created_at, is_deleted, deleted_at and synced_at are left unchanged. Soft-deleted rows
   * can still be updated. An unknown id changes nothing and raises no error.
   */
  public fun update(
    fullname: String,
    email: String,
    avatar_url: String,
    bio: String,
    language: String,
    theme_mode: String,
    finance_default_period: String,
    finance_default_currency: String,
    pomodoro_focus_min: Long,
    pomodoro_short_break_min: Long,
    pomodoro_long_break_min: Long,
    notify_habits: Long,
    notify_deadlines: Long,
    notify_pomodoro_end: Long,
    notify_budget_alerts: Long,
    updated_at: Long,
    id: String,
  ) {
    // synced_at is left as it is, so a new updated_at larger than it puts the row back in
    // selectDirty.
    driver.execute(585_814_441, """
        |UPDATE user_profile SET
        |    fullname = ?, email = ?, avatar_url = ?, bio = ?, language = ?, theme_mode = ?,
        |    finance_default_period = ?, finance_default_currency = ?,
        |    pomodoro_focus_min = ?, pomodoro_short_break_min = ?, pomodoro_long_break_min = ?,
        |    notify_habits = ?, notify_deadlines = ?, notify_pomodoro_end = ?, notify_budget_alerts = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 17) {
          bindString(0, fullname)
          bindString(1, email)
          bindString(2, avatar_url)
          bindString(3, bio)
          bindString(4, language)
          bindString(5, theme_mode)
          bindString(6, finance_default_period)
          bindString(7, finance_default_currency)
          bindLong(8, pomodoro_focus_min)
          bindLong(9, pomodoro_short_break_min)
          bindLong(10, pomodoro_long_break_min)
          bindLong(11, notify_habits)
          bindLong(12, notify_deadlines)
          bindLong(13, notify_pomodoro_end)
          bindLong(14, notify_budget_alerts)
          bindLong(15, updated_at)
          bindString(16, id)
        }
    notifyQueries(585_814_441) { emit ->
      emit("user_profile")
    }
  }

  /**
   * The updated_at guard marks the row only if it has not changed since the version that was sent.
   * Example: the row was sent with updated_at 100 and then edited locally to 120. Since 120 <= 100
   * is false, synced_at stays unchanged and the row stays dirty.
   */
  public fun markSynced(
    synced_at: Long?,
    id: String,
    updated_at: Long,
  ) {
    driver.execute(1_583_741_575, """
        |UPDATE user_profile SET synced_at = ? WHERE id = ? AND updated_at <= ?
        """.trimMargin(), 3) {
          // synced_at may be null; binding it clears the marker, which puts the row back in
          // selectDirty.
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
    notifyQueries(1_583_741_575) { emit ->
      emit("user_profile")
    }
  }

  /**
   * Keeps the row but sets is_deleted to 1, which hides it from selectAll and selectById. It still
   * appears in selectByIdAnyState, and in selectDirty once updated_at exceeds synced_at.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ) {
    // deleted_at is nullable, so a row can be flagged deleted with no deletion time stored.
    driver.execute(380_847_957, """
        |UPDATE user_profile SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(380_847_957) { emit ->
      emit("user_profile")
    }
  }

  /**
   * Reverses softDelete by setting is_deleted to 0 and deleted_at to NULL. It also sets
   * updated_at, so once that exceeds synced_at the restore shows up in selectDirty.
   */
  public fun restore(updated_at: Long, id: String) {
    // No is_deleted condition, so calling this on a row that is not deleted still overwrites
    // updated_at.
    driver.execute(-1_982_638_674, """
        |UPDATE user_profile SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1_982_638_674) { emit ->
      emit("user_profile")
    }
  }

  /**
   * A Query that keeps the id it was built with and re-binds it on every execute, so re-runs after
   * a notification read the same row. As an inner class it uses the enclosing driver.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "user_profile" key, the key each write in this class emits, so any write to
     * the table triggers this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("user_profile", listener = listener)
    }

    /**
     * Must use the same key as addListener, or the listener stays registered with the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("user_profile", listener = listener)
    }

    /**
     * Runs the statement with one parameter; the mapper passed in turns cursor rows into the
     * QueryResult returned. The is_deleted = 0 condition is what makes soft-deleted rows invisible
     * here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-680_046_642, """SELECT user_profile.id, user_profile.fullname, user_profile.email, user_profile.avatar_url, user_profile.bio, user_profile.language, user_profile.theme_mode, user_profile.finance_default_period, user_profile.finance_default_currency, user_profile.pomodoro_focus_min, user_profile.pomodoro_short_break_min, user_profile.pomodoro_long_break_min, user_profile.notify_habits, user_profile.notify_deadlines, user_profile.notify_pomodoro_end, user_profile.notify_budget_alerts, user_profile.created_at, user_profile.updated_at, user_profile.is_deleted, user_profile.deleted_at, user_profile.synced_at FROM user_profile WHERE id = ? AND is_deleted = 0""", mapper, 1) {
      // Index 0 fills the single ? in the WHERE clause; the parameter count above must stay at 1
      // to match.
      bindString(0, id)
    }

    /**
     * Label in the form file:query name, useful when logging or debugging which query ran.
     */
    override fun toString(): String = "UserProfile.sq:selectById"
  }

  /**
   * Same structure as SelectByIdQuery but with its own statement identifier and SQL, so the two
   * are cached and run separately.
   */
  private inner class SelectByIdAnyStateQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("user_profile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("user_profile", listener = listener)
    }

    /**
     * Only id = ? filters here, so the row is returned whatever its is_deleted value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-869_944_333, """SELECT user_profile.id, user_profile.fullname, user_profile.email, user_profile.avatar_url, user_profile.bio, user_profile.language, user_profile.theme_mode, user_profile.finance_default_period, user_profile.finance_default_currency, user_profile.pomodoro_focus_min, user_profile.pomodoro_short_break_min, user_profile.pomodoro_long_break_min, user_profile.notify_habits, user_profile.notify_deadlines, user_profile.notify_pomodoro_end, user_profile.notify_budget_alerts, user_profile.created_at, user_profile.updated_at, user_profile.is_deleted, user_profile.deleted_at, user_profile.synced_at FROM user_profile WHERE id = ?""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label naming this query, so it can be told apart from selectById in logs.
     */
    override fun toString(): String = "UserProfile.sq:selectByIdAnyState"
  }
}
