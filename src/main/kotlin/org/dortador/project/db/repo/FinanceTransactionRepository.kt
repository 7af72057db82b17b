/*
 * Stores finance transactions and keeps the balances in financeAccountQueries in step with them.
 * The read methods return flows that re-run their query and map the rows on Dispatchers.Default
 * whenever the underlying tables change. Every write runs on Dispatchers.Default. Writes that move
 * money put the row change and the balance adjustment from applyEffectsNow in one database
 * transaction, so both commit or neither does. Update and softDelete first undo the stored row's
 * effect with sign -1.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Finance_transaction
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class FinanceTransactionRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Finance_transaction>> =
        db.financeTransactionQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeByAccount(accountId: String): Flow<List<Finance_transaction>> =
        db.financeTransactionQueries.selectByAccount(accountId).asFlow().mapToList(Dispatchers.Default)

    fun observeBetween(fromIso: String, toIso: String): Flow<List<Finance_transaction>> =
        db.financeTransactionQueries.selectBetween(fromIso, toIso).asFlow().mapToList(Dispatchers.Default)

    /** Creates a transaction and applies its balance effect atomically. Returns new id. */
    suspend fun create(
        date: String,
        accountId: String,
        toAccountId: String?,
        catId: String?,
        type: String,
        amount: Long,
        description: String?,
        fundId: String? = null,
        id: String = newId("tx"),
    ): String = withContext(Dispatchers.Default) {
        // A single timestamp is used for both the created and updated columns and for the balance
        // adjustments, so they all agree.
        val ts = nowMillis()
        db.transaction {
            db.financeTransactionQueries.insert(
                id, date, accountId, toAccountId, catId, type, amount, description, fundId, ts, ts,
            )
            applyEffectsNow(db, type, accountId, toAccountId, amount, sign = 1, now = ts)
        }
        id
    }

    /** Updates a transaction: reverses old balance effect, writes new row, applies new effect. */
    suspend fun update(
        old: Finance_transaction,
        date: String,
        accountId: String,
        toAccountId: String?,
        catId: String?,
        type: String,
        amount: Long,
        description: String?,
        fundId: String?,
    ) = withContext(Dispatchers.Default) {
        val ts = nowMillis()
        db.transaction {
            // The reversal uses the old row's values, so a change of account, type or amount moves
            // the money correctly. For example, an old expense of 500 on A adds 500 back to A,
            // then a new expense of 700 on B takes 700 from B.
            applyEffectsNow(db, old.type, old.account_id, old.to_account_id, old.amount, sign = -1, now = ts)
            db.financeTransactionQueries.update(
                date, accountId, toAccountId, catId, type, amount, description, fundId, ts, old.id,
            )
            applyEffectsNow(db, type, accountId, toAccountId, amount, sign = 1, now = ts)
        }
    }

    /**
     * Only the verdict and the timestamp change here; balances are untouched, so no transaction
     * wrapper is needed.
     */
    suspend fun setVerdict(id: String, verdict: String?) = withContext(Dispatchers.Default) {
        db.financeTransactionQueries.updateVerdict(verdict, nowMillis(), id)
    }

    /** Soft-deletes a transaction and reverts its balance effect. */
    suspend fun softDelete(tx: Finance_transaction) = withContext(Dispatchers.Default) {
        val ts = nowMillis()
        db.transaction {
            db.financeTransactionQueries.softDelete(ts, ts, tx.id)
            // Sign -1 undoes exactly what create applied with +1, inside the same transaction as
            // the soft delete.
            applyEffectsNow(db, tx.type, tx.account_id, tx.to_account_id, tx.amount, sign = -1, now = ts)
        }
    }

    companion object {
        // Applies the balance effect of a transaction scaled by sign; call inside an existing transaction.
        fun applyEffectsNow(
            db: TeddDatabase,
            type: String,
            accountId: String,
            toAccountId: String?,
            amount: Long,
            sign: Int,
            now: Long,
        ) {
            // Sign is 1 to apply and -1 to revert. For example, income of 1000 with sign -1
            // adjusts the account by -1000.
            val s = sign.toLong()
            // Any type not listed here matches no branch and changes no balance.
            when (type) {
                "income", "loan_received", "repayment_received" ->
                    db.financeAccountQueries.adjustBalance(amount * s, now, accountId)
                "expense", "loan_given", "repayment_paid" ->
                    db.financeAccountQueries.adjustBalance(-amount * s, now, accountId)
                "transfer" -> {
                    db.financeAccountQueries.adjustBalance(-amount * s, now, accountId)
                    // A transfer of 300 from A to B gives A -300 and B +300. With a null
                    // toAccountId, only A is debited.
                    toAccountId?.let { db.financeAccountQueries.adjustBalance(amount * s, now, it) }
                }
            }
        }
    }
}
