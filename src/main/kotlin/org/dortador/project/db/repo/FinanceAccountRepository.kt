/*
 * Wraps the generated finance-account queries of TeddDatabase. Reads are Flows that run the query
 * again and emit again whenever the table changes. Writes are suspend functions run on
 * Dispatchers.Default, and each one stamps updated_at with nowMillis(). The balance is left out of
 * update and changes only through setBalance or adjustBalance.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.valriza.db.Finance_account
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class FinanceAccountRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Finance_account>> =
        db.financeAccountQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    /**
     * Emits null when no row matches the id, instead of failing.
     */
    fun observeById(id: String): Flow<Finance_account?> =
        db.financeAccountQueries.selectById(id).asFlow().mapToOneOrNull(Dispatchers.Default)

    /**
     * Unless the caller passes an id, a new one with the "acc" prefix is made on each call, and
     * the id used is returned.
     */
    suspend fun create(
        name: String,
        type: String,
        currency: String,
        balance: Long,
        icon: String,
        color: String,
        bankName: String? = null,
        last4: String? = null,
        lowThresholdCents: Long? = null,
        highThresholdCents: Long? = null,
        orderIndex: Long = 0,
        id: String = newId("acc"),
    ): String = withContext(Dispatchers.Default) {
        // One timestamp is read so that created_at and updated_at start out equal.
        val now = nowMillis()
        db.financeAccountQueries.insert(
            id = id, name = name, type = type, currency = currency,
            balance = balance, icon = icon, color = color, bank = bankName, last4 = last4,
            low_threshold = lowThresholdCents, high_threshold = highThresholdCents,
            order_index = orderIndex, created_at = now, updated_at = now,
        )
        id
    }

    /**
     * Every editable column is overwritten, so callers must pass the current values of fields they
     * mean to keep; balance and created_at are left as they are.
     */
    suspend fun update(
        id: String, name: String, type: String, currency: String,
        icon: String, color: String, bank: String?, last4: String?,
        lowT: Long?, highT: Long?, order: Long,
    ): Unit = withContext(Dispatchers.Default) {
        db.financeAccountQueries.update(
            name = name, type = type, currency = currency, icon = icon, color = color,
            bank = bank, last4 = last4, low_threshold = lowT,
            high_threshold = highT, order_index = order,
            updated_at = nowMillis(), id = id,
        )
    }

    suspend fun setBalance(id: String, balance: Long): Unit = withContext(Dispatchers.Default) {
        db.financeAccountQueries.updateBalance(balance, nowMillis(), id)
    }

    /**
     * Only the delta is passed and the query applies it, so the current balance is never read in
     * Kotlin, unlike setBalance, which replaces the value outright.
     */
    suspend fun adjustBalance(id: String, delta: Long): Unit = withContext(Dispatchers.Default) {
        db.financeAccountQueries.adjustBalance(delta, nowMillis(), id)
    }

    /**
     * The row is kept, and the same timestamp goes to both of the query's time arguments.
     */
    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.financeAccountQueries.softDelete(now, now, id)
    }
}
