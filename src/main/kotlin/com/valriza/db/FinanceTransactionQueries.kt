/*
 * Reads and writes rows of the finance_transaction table through a SqlDriver and hands them back
 * as Query objects that reload when the table changes. Every read registers its listener under the
 * key "finance_transaction", and every write ends with notifyQueries emitting that same key, so a
 * write here refreshes all the live reads here. Rows are soft-deleted with an is_deleted flag,
 * which most reads filter out. Sync state is tracked by comparing synced_at with updated_at:
 * writes that bump updated_at make a row dirty, selectDirty lists dirty rows, and markSynced
 * clears the flag only when the row has not changed since the version that was pushed.
 */
package com.valriza.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Built on a single SqlDriver. TransacterImpl supplies notifyQueries and the transaction support,
 * so the statements below can be grouped into one transaction by the caller.
 */
public class FinanceTransactionQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Convenience overload that hands each column, in SELECT order, to the Finance_transaction
     * constructor. The lambda parameters are positional, so their names do not matter but their
     * order does.
     */
    public fun selectAll(): Query<Finance_transaction> = selectAll { id, date, account_id,
            to_account_id, cat_id, type, amount, description, fund_id, verdict, created_at,
            updated_at, is_deleted, deleted_at, synced_at ->
        Finance_transaction(
            id,
            date,
            account_id,
            to_account_id,
            cat_id,
            type,
            amount,
            description,
            fund_id,
            verdict,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at
        )
    }

    /**
     * Builds the Query inline rather than through a private subclass, because there is nothing to
     * bind. Soft-deleted rows are excluded. Rows are sorted newest date first, and created_at
     * breaks ties within a date. The date is bound and read as a string, so the ordering compares
     * text and is only chronological if every date string has the same fixed-width format.
     */
    public fun <T : Any> selectAll(mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T): Query<T> = Query(40470983, arrayOf("finance_transaction"), driver,
      "FinanceTransaction.sq", "selectAll",
      "SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction WHERE is_deleted = 0 ORDER BY date DESC, created_at DESC"
      ) {
      // The cursor indexes follow the column order of the SELECT, so reordering the SELECT
      // requires renumbering these. Columns 0, 1, 2, 5, 6, 10, 11 and 12 are asserted non-null
      // with !!, and a NULL in any of them throws NullPointerException while the row is mapped.
      // The other columns pass their nulls through to the mapper.
      mapper(
        it.getString(0)!!,
        it.getString(1)!!,
        it.getString(2)!!,
        it.getString(3),
        it.getString(4),
        it.getString(5)!!,
        it.getLong(6)!!,
        it.getString(7),
        it.getString(8),
        it.getString(9),
        it.getLong(10)!!,
        it.getLong(11)!!,
        it.getLong(12)!!,
        it.getLong(13),
        it.getLong(14)
      )
    }

    /**
     * Per-account ledger: every non-deleted transaction where this account is
     * either account_id or to_account_id.
     */
    public fun selectByAccount(acc: String): Query<Finance_transaction> = selectByAccount(acc) {
            // Uses the same positional construction as selectAll. A row whose account_id and
            // to_account_id both equal acc is still returned once, because the query's WHERE
            // clause ORs the two tests together.
            id, date, account_id, to_account_id, cat_id, type, amount, description, fund_id, verdict,
            created_at, updated_at, is_deleted, deleted_at, synced_at ->
        Finance_transaction(
            id,
            date,
            account_id,
            to_account_id,
            cat_id,
            type,
            amount,
            description,
            fund_id,
            verdict,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at
        )
    }

    /**
     * Per-account ledger: every non-deleted transaction where this account is
     * either account_id or to_account_id.
     */
    public fun <T : Any> selectByAccount(acc: String,
            mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T): Query<T> = SelectByAccountQuery(acc) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getLong(10)!!,
        cursor.getLong(11)!!,
        cursor.getLong(12)!!,
        cursor.getLong(13),
        cursor.getLong(14)
      )
    }

    /**
     * Non-deleted transactions with [from] and [to] as inclusive date bounds;
     * newest first.
     */
    public fun selectBetween(from: String, to: String): Query<Finance_transaction> =
        selectBetween(from, to) { id, date, account_id, to_account_id, cat_id, type, amount,
            description, fund_id, verdict, created_at, updated_at, is_deleted, deleted_at,
            synced_at ->
      Finance_transaction(
        id,
        date,
        account_id,
        to_account_id,
        cat_id,
        type,
        amount,
        description,
        fund_id,
        verdict,
        created_at,
        updated_at,
        is_deleted,
        deleted_at,
        synced_at
      )
    }

    /**
     * Non-deleted transactions with [from] and [to] as inclusive date bounds;
     * newest first.
     */
    public fun <T : Any> selectBetween(
        from: String,
        to: String,
        mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T,
    ): Query<T> = SelectBetweenQuery(from, to) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getLong(10)!!,
        cursor.getLong(11)!!,
        cursor.getLong(12)!!,
        cursor.getLong(13),
        cursor.getLong(14)
      )
    }

    /**
     * The row id lambda parameter is named id_ so it does not shadow the method's id argument. A
     * soft-deleted row produces no result here; use selectByIdAnyState to reach it.
     */
    public fun selectById(id: String): Query<Finance_transaction> = selectById(id) { id_, date,
            account_id, to_account_id, cat_id, type, amount, description, fund_id, verdict,
            created_at, updated_at, is_deleted, deleted_at, synced_at ->
        Finance_transaction(
            id_,
            date,
            account_id,
            to_account_id,
            cat_id,
            type,
            amount,
            description,
            fund_id,
            verdict,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at
        )
    }

    /**
     * Delegates to SelectByIdQuery, which holds the id for binding each time the query runs or
     * reruns after a table change.
     */
    public fun <T : Any> selectById(id: String, mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getLong(10)!!,
        cursor.getLong(11)!!,
        cursor.getLong(12)!!,
        cursor.getLong(13),
        cursor.getLong(14)
      )
    }

    /**
     * Convenience overload for the sync push, mapping each dirty row to Finance_transaction.
     */
    public fun selectDirty(): Query<Finance_transaction> = selectDirty { id, date, account_id,
            to_account_id, cat_id, type, amount, description, fund_id, verdict, created_at,
            updated_at, is_deleted, deleted_at, synced_at ->
        Finance_transaction(
            id,
            date,
            account_id,
            to_account_id,
            cat_id,
            type,
            amount,
            description,
            fund_id,
            verdict,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at
        )
    }

    /**
     * A row is dirty when it has never been synced (synced_at NULL) or was edited after its last
     * sync. Unlike the list queries, this one does not filter on is_deleted, so soft deletions are
     * reported and can be pushed. For example, updated_at 200 with synced_at 150 is dirty; after
     * markSynced sets synced_at to 300, the row is clean because 300 is not below 200. There is no
     * ORDER BY, so the row order is whatever the database returns.
     */
    public fun <T : Any> selectDirty(mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T): Query<T> = Query(240599672, arrayOf("finance_transaction"), driver,
      "FinanceTransaction.sq", "selectDirty",
      "SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction WHERE synced_at IS NULL OR synced_at < updated_at"
      ) {
      // The !! rules match selectAll: a NULL in any required column throws here rather than
      // reaching the mapper.
      mapper(
        it.getString(0)!!,
        it.getString(1)!!,
        it.getString(2)!!,
        it.getString(3),
        it.getString(4),
        it.getString(5)!!,
        it.getLong(6)!!,
        it.getString(7),
        it.getString(8),
        it.getString(9),
        it.getLong(10)!!,
        it.getLong(11)!!,
        it.getLong(12)!!,
        it.getLong(13),
        it.getLong(14)
      )
    }

    /**
     * Any row including soft-deleted.
     */
    public fun selectByIdAnyState(id: String): Query<Finance_transaction> = selectByIdAnyState(id) {
            // The lambda parameter is id_ for the same shadowing reason as in selectById.
            // is_deleted and deleted_at reach the caller, so it can tell a live row from a
            // soft-deleted one.
            id_, date, account_id, to_account_id, cat_id, type, amount, description, fund_id,
            verdict, created_at, updated_at, is_deleted, deleted_at, synced_at ->
        Finance_transaction(
            id_,
            date,
            account_id,
            to_account_id,
            cat_id,
            type,
            amount,
            description,
            fund_id,
            verdict,
            created_at,
            updated_at,
            is_deleted,
            deleted_at,
            synced_at
        )
    }

    /**
     * Any row including soft-deleted.
     */
    public fun <T : Any> selectByIdAnyState(id: String, mapper: (
      id: String,
      date: String,
      account_id: String,
      to_account_id: String?,
      cat_id: String?,
      type: String,
      amount: Long,
      description: String?,
      fund_id: String?,
      verdict: String?,
      created_at: Long,
      updated_at: Long,
      is_deleted: Long,
      deleted_at: Long?,
      synced_at: Long?
    ) -> T): Query<T> = SelectByIdAnyStateQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getString(4),
        cursor.getString(5)!!,
        cursor.getLong(6)!!,
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getLong(10)!!,
        cursor.getLong(11)!!,
        cursor.getLong(12)!!,
        cursor.getLong(13),
        cursor.getLong(14)
      )
    }

    /**
     * Verdict counts within an inclusive `[date, date_]` window; rows without
     * a verdict are skipped.
     */
    public fun selectVerdictsBetween(date: String, date_: String): Query<SelectVerdictsBetween> =
        selectVerdictsBetween(date, date_) { verdict, n ->
      SelectVerdictsBetween(
        verdict,
        n
      )
    }

    /**
     * Verdict counts within an inclusive `[date, date_]` window; rows without
     * a verdict are skipped.
     */
    public fun <T : Any> selectVerdictsBetween(
        date: String,
        date_: String,
        mapper: (verdict: String, n: Long) -> T,
    ): Query<T> = SelectVerdictsBetweenQuery(date, date_) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getLong(1)!!
      )
    }

    /**
     * Inserts a new row with only the eleven listed columns. verdict, is_deleted, deleted_at and
     * synced_at are not named in the INSERT, so they take whatever the table gives unlisted
     * columns.
     */
    public fun insert(
        id: String,
        date: String,
        account_id: String,
        to_account_id: String?,
        cat_id: String?,
        type: String,
        amount: Long,
        description: String?,
        fund_id: String?,
        created_at: Long,
        updated_at: Long,
    ) {
        // The final 11 is the parameter count, and it must match both the number of ? placeholders
        // and the binds below. Changing one without the others misaligns the values.
        driver.execute(1376869175, """
        |INSERT INTO finance_transaction(
        |    id, date, account_id, to_account_id, cat_id, type, amount, description, fund_id, created_at, updated_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indexes are zero-based and follow placeholder order. Passing null to bindString
          // for a nullable column stores SQL NULL.
          bindString(0, id)
          bindString(1, date)
          bindString(2, account_id)
          bindString(3, to_account_id)
          bindString(4, cat_id)
          bindString(5, type)
          bindLong(6, amount)
          bindString(7, description)
          bindString(8, fund_id)
          bindLong(9, created_at)
          bindLong(10, updated_at)
        }
        // Emitting the table name notifies every listener registered under "finance_transaction",
        // so all the queries in this class reload after the insert.
        notifyQueries(1376869175) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * Overwrites the editable fields and bumps updated_at.
     */
    public fun update(
        date: String,
        account_id: String,
        to_account_id: String?,
        cat_id: String?,
        type: String,
        amount: Long,
        description: String?,
        fund_id: String?,
        updated_at: Long,
        id: String,
    ) {
        // id is the last parameter because its placeholder comes last, in the WHERE clause.
        // verdict, created_at, synced_at and the deletion columns are left untouched. The WHERE
        // clause does not check is_deleted, so a soft-deleted row can be edited too. Raising
        // updated_at above synced_at makes the row dirty again for selectDirty.
        driver.execute(1721815367, """
        |UPDATE finance_transaction
        |SET date = ?, account_id = ?, to_account_id = ?, cat_id = ?, type = ?, amount = ?, description = ?, fund_id = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 10) {
          // The binds follow SET order, then id. Swapping two arguments of the same type, for
          // example account_id and to_account_id, would compile but write the wrong columns.
          bindString(0, date)
          bindString(1, account_id)
          bindString(2, to_account_id)
          bindString(3, cat_id)
          bindString(4, type)
          bindLong(5, amount)
          bindString(6, description)
          bindString(7, fund_id)
          bindLong(8, updated_at)
          bindString(9, id)
        }
        notifyQueries(1721815367) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * Keeps the row and sets the flag, so selectDirty can still report the deletion while the live
     * reads stop returning it. deleted_at is nullable, so a null argument leaves is_deleted at 1
     * with no deletion time recorded.
     */
    public fun softDelete(deleted_at: Long?, updated_at: Long, id: String) {
        // The updated_at bind is what makes the deletion dirty. For example, if a row synced at
        // 150 is soft-deleted with updated_at 180, it shows up in selectDirty until it is synced
        // again.
        driver.execute(-1979430925,
            """UPDATE finance_transaction SET is_deleted = 1, deleted_at = ?, updated_at = ? WHERE id = ?""",
            3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
        notifyQueries(-1979430925) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * Undo of softDelete; also bumps updated_at.
     */
    public fun restore(updated_at: Long, id: String) {
        // Clears both the flag and deleted_at together, so a restored row has the same shape as a
        // row that was never deleted. Bumping updated_at re-queues it for syncing.
        driver.execute(-1126348336,
            """UPDATE finance_transaction SET is_deleted = 0, deleted_at = NULL, updated_at = ? WHERE id = ?""",
            2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
        notifyQueries(-1126348336) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * Removes the row outright. After this, neither selectDirty nor selectByIdAnyState can see it,
     * so nothing about the deletion remains to be synced from this table.
     */
    public fun hardDelete(id: String) {
        driver.execute(2135474164, """DELETE FROM finance_transaction WHERE id = ?""", 1) {
          bindString(0, id)
        }
        notifyQueries(2135474164) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * updated_at guard: only marks the row synced if it hasn't been edited
     * after [updated_at], so a later local edit stays dirty.
     */
    public fun markSynced(
        synced_at: Long?,
        id: String,
        updated_at: Long,
    ) {
        // The row is left untouched unless its current updated_at is at most the updated_at
        // argument. For example, if a row is pushed at updated_at 100 and then edited to 120
        // before markSynced(130, id, 100) runs, 120 <= 100 fails, synced_at stays as it was, and
        // the row remains dirty. A statement that matches no row raises no error. The synced_at
        // value also matters: if it is below the row's updated_at, selectDirty will still report
        // the row.
        driver.execute(-776537307,
            """UPDATE finance_transaction SET synced_at = ? WHERE id = ? AND updated_at <= ?""", 3)
            {
          bindLong(0, synced_at)
          bindString(1, id)
          bindLong(2, updated_at)
        }
        // Listeners are notified even when the guard matched nothing, so reads may rerun without
        // any change in their results.
        notifyQueries(-776537307) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * Changing the verdict bumps updated_at, so the row becomes dirty for syncing like any other
     * edit. Passing null clears the verdict, and selectVerdictsBetween then leaves the row out of
     * its counts.
     */
    public fun updateVerdict(
        verdict: String?,
        updated_at: Long,
        id: String,
    ) {
        driver.execute(43803282,
            """UPDATE finance_transaction SET verdict = ?, updated_at = ? WHERE id = ?""", 3) {
          bindString(0, verdict)
          bindLong(1, updated_at)
          bindString(2, id)
        }
        notifyQueries(43803282) { emit ->
          emit("finance_transaction")
        }
    }

    /**
     * An inner class, so it can use the enclosing driver. It stores acc, and every run and every
     * rerun after a change notification binds that same value.
     */
    private inner class SelectByAccountQuery<out T : Any>(
        public val acc: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registers under the same table key that every write here emits, which is how a write
         * causes this query to reload.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("finance_transaction", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("finance_transaction", listener = listener)
        }

        /**
         * The query has two placeholders and acc fills both of them, so the account matches
         * whether it is the source or the destination of the transaction.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-889867908, """
        |SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction
        |WHERE is_deleted = 0
        |  AND (account_id = ? OR to_account_id = ?)
        |ORDER BY date DESC, created_at DESC
        """.trimMargin(), mapper, 2) {
          bindString(0, acc)
          bindString(1, acc)
        }

        /**
         * This label identifies the query by its source file and query name, for example when it
         * is logged.
         */
        override fun toString(): String = "FinanceTransaction.sq:selectByAccount"
    }

    /**
     * from and to are inclusive bounds compared as text. For example, the bounds "1" and "3"
     * include "2" but also "10", because "10" sorts between "1" and "3" as text. If from is
     * greater than to, the result is empty.
     */
    private inner class SelectBetweenQuery<out T : Any>(
        public val from: String,
        public val to: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("finance_transaction", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("finance_transaction", listener = listener)
        }

        /**
         * Binds from to the lower bound and to to the upper bound. It uses the same newest-first
         * ordering as selectAll.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1695414574, """
        |SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction
        |WHERE is_deleted = 0 AND date >= ? AND date <= ?
        |ORDER BY date DESC, created_at DESC
        """.trimMargin(), mapper, 2) {
          bindString(0, from)
          bindString(1, to)
        }

        override fun toString(): String = "FinanceTransaction.sq:selectBetween"
    }

    /**
     * Holds the id to bind. Because of the is_deleted = 0 condition, a soft-deleted row gives an
     * empty result rather than the row.
     */
    private inner class SelectByIdQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("finance_transaction", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("finance_transaction", listener = listener)
        }

        /**
         * Only the id is filtered. How many rows can match depends on the table's keys, so callers
         * reading one row rely on id being unique there.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1254641772,
                """SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction WHERE id = ? AND is_deleted = 0""",
                mapper, 1) {
          bindString(0, id)
        }

        override fun toString(): String = "FinanceTransaction.sq:selectById"
    }

    /**
     * Differs from SelectByIdQuery only in having no is_deleted condition, which is why it can
     * return soft-deleted rows.
     */
    private inner class SelectByIdAnyStateQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("finance_transaction", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("finance_transaction", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-525125999,
                """SELECT finance_transaction.id, finance_transaction.date, finance_transaction.account_id, finance_transaction.to_account_id, finance_transaction.cat_id, finance_transaction.type, finance_transaction.amount, finance_transaction.description, finance_transaction.fund_id, finance_transaction.verdict, finance_transaction.created_at, finance_transaction.updated_at, finance_transaction.is_deleted, finance_transaction.deleted_at, finance_transaction.synced_at FROM finance_transaction WHERE id = ?""",
                mapper, 1) {
          bindString(0, id)
        }

        override fun toString(): String = "FinanceTransaction.sq:selectByIdAnyState"
    }

    /**
     * The date and date_ properties are the inclusive lower and upper bounds, in that order.
     */
    private inner class SelectVerdictsBetweenQuery<out T : Any>(
        public val date: String,
        public val date_: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("finance_transaction", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("finance_transaction", listener = listener)
        }

        /**
         * Returns one row per distinct non-null verdict among live rows in the range. For example,
         * live rows with verdicts "a", "a" and "b" produce ("a", 2) and ("b", 1). The verdict IS
         * NOT NULL condition means the !! on column 0 in the mapper never meets a NULL. There is
         * no ORDER BY, so the order of the groups is not fixed.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1219455980, """
        |SELECT verdict, COUNT(*) AS n FROM finance_transaction
        |WHERE is_deleted = 0 AND verdict IS NOT NULL AND date >= ? AND date <= ?
        |GROUP BY verdict
        """.trimMargin(), mapper, 2) {
          // Binds date to the lower bound and date_ to the upper bound. These are text
          // comparisons, with the same fixed-width caveat as selectBetween.
          bindString(0, date)
          bindString(1, date_)
        }

        /**
         * The label that identifies this query, for example when it is logged.
         */
        override fun toString(): String = "FinanceTransaction.sq:selectVerdictsBetween"
    }
}
