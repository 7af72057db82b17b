package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Loan
import com.valriza.db.Loan_payment
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

/**
 * Prêts/dettes avec remboursements, intégré à la trésorerie.
 *
 * Chaque événement (octroi, réception, remboursement) produit une
 * finance_transaction (qui agit sur le solde du compte) et un enregistrement
 * ([Loan] / [Loan_payment]) qui porte l'avancement. Le statut (ouvert/soldé)
 * suit le restant dû ; supprimer annule les transactions liées.
 */
class LoanRepository(private val db: TeddDatabase) {

    fun observeAll(): Flow<List<Loan>> =
        db.loanQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun observeAllPayments(): Flow<List<Loan_payment>> =
        db.loanPaymentQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    fun paymentsOf(loanId: String): List<Loan_payment> =
        db.loanPaymentQueries.selectByLoan(loanId).executeAsList()

    fun remaining(loan: Loan): Long = LoanMath.remaining(loan, paymentsOf(loan.id))

    /**
     * Crée un prêt/dette. Si [accountId] est fourni, la sortie (si [direction] =
     * "lent") ou l'entrée (si "borrowed") de trésorerie est enregistrée. Si null,
     * l'engagement est constaté sans mouvement de trésorerie.
     */
    suspend fun create(
        direction: String,
        counterparty: String,
        principal: Long,
        interest: Long = 0,
        currency: String = "XOF",
        date: String,
        dueDate: String? = null,
        note: String? = null,
        accountId: String? = null,
        id: String = newId("loan"),
    ): String = withContext(Dispatchers.Default) {
        // Only "lent" and "borrowed" pass here. The other methods treat any direction other than
        // "lent" as borrowed.
        require(direction == "lent" || direction == "borrowed") { "sens inconnu : $direction" }
        require(principal > 0) { "le capital doit être positif" }
        require(interest >= 0) { "les intérêts ne peuvent pas être négatifs" }
        val now = nowMillis()
        // The trimmed name is used in both the transaction label and the stored counterparty.
        val who = counterparty.trim()
        db.transaction {
            // Without an account no transaction is written and tx_id stays null. reverseTx later
            // skips null, so deleting such a loan leaves balances unchanged.
            val txId: String? = accountId?.let {
                val type = if (direction == "lent") "loan_given"
                    else "loan_received"
                val label = if (direction == "lent") "Prêt à $who" else "Prêt de $who"
                val tid = newId("tx")
                db.financeTransactionQueries.insert(
                    id = tid, date = date, account_id = it, to_account_id = null,
                    cat_id = null, type = type, amount = principal, description = label,
                    fund_id = null, created_at = now, updated_at = now,
                )
                FinanceTransactionRepository.applyEffectsNow(db, type, it, null, principal, +1, now)
                tid
            }
            // The new loan goes after the highest order_index of all loans. With no loans the
            // index is 0, since the fallback is -1 plus 1.
            val order = (db.loanQueries.selectAll().executeAsList().maxOfOrNull { it.order_index } ?: -1L) + 1L
            db.loanQueries.insert(
                id = id, direction = direction, counterparty = who, principal = principal,
                interest = interest, currency = currency, date = date, due_date = dueDate,
                note = note?.takeIf { it.isNotBlank() }, account_id = accountId,
                tx_id = txId, status = "open", order_index = order,
                created_at = now, updated_at = now,
            )
        }
        id
    }

    /**
     * Édite les informations descriptives d'un prêt (nom, intérêts complémentaires,
     * échéance, note). Le capital, la date et le compte d'origine ne sont pas
     * modifiables : pour les corriger, supprimer puis recréer le prêt. Le statut
     * est recalculé (un intérêt ajouté sur un prêt soldé le rouvre si un restant
     * apparaît).
     */
    suspend fun update(
        id: String,
        counterparty: String,
        interest: Long,
        dueDate: String?,
        note: String?,
    ) = withContext(Dispatchers.Default) {
        require(interest >= 0) { "les intérêts ne peuvent pas être négatifs" }
        val now = nowMillis()
        db.transaction {
            db.loanQueries.update(
                counterparty = counterparty.trim(), interest = interest, due_date = dueDate,
                note = note?.takeIf { it.isNotBlank() }, updated_at = now, id = id,
            )
            // The status is recomputed after the interest change, which can reopen a settled loan
            // or settle an open one.
            refreshStatus(id, now)
        }
    }

    /**
     * Enregistre un remboursement (refusé s'il dépasse le restant dû).
     * Génère la transaction correspondante et met à jour le statut.
     * Renvoie null si le prêt est introuvable.
     */
    suspend fun addPayment(
        loanId: String,
        amount: Long,
        date: String,
        accountId: String,
        note: String? = null,
        id: String = newId("lp"),
    ): String? = withContext(Dispatchers.Default) {
        // An unknown loan returns null before the amount is checked, so a bad amount on a missing
        // loan yields null, not an exception.
        val loan = db.loanQueries.selectById(loanId).executeAsOneOrNull() ?: return@withContext null
        require(amount > 0) { "le remboursement doit être positif" }
        val rem = remaining(loan)
        // The remaining balance is read outside the transaction below. A payment equal to the
        // remaining amount is accepted and settles the loan.
        require(amount <= rem) { "le remboursement dépasse le restant ($rem)" }
        val now = nowMillis()
        db.transaction {
            // Lending means repayments come in. Borrowing means they go out.
            val incoming = loan.direction == "lent"
            val type = if (incoming) "repayment_received"
                else "repayment_paid"
            val label = if (incoming) "Remboursement de ${loan.counterparty}"
                else "Remboursement à ${loan.counterparty}"
            val tid = newId("tx")
            db.financeTransactionQueries.insert(
                id = tid, date = date, account_id = accountId, to_account_id = null,
                cat_id = null, type = type, amount = amount, description = label,
                fund_id = null, created_at = now, updated_at = now,
            )
            FinanceTransactionRepository.applyEffectsNow(db, type, accountId, null, amount, +1, now)
            db.loanPaymentQueries.insert(
                id = id, loan_id = loanId, amount = amount, date = date,
                account_id = accountId, tx_id = tid,
                note = note?.takeIf { it.isNotBlank() }, created_at = now, updated_at = now,
            )
            refreshStatus(loanId, now)
        }
        id
    }

    /** Supprime un remboursement : annule sa transaction et rouvre le prêt si besoin. */
    suspend fun deletePayment(payment: Loan_payment) = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.transaction {
            reverseTx(payment.tx_id, now)
            db.loanPaymentQueries.softDelete(now, now, payment.id)
            refreshStatus(payment.loan_id, now)
        }
    }

    /** Supprime un prêt : annule ses transactions et supprime ses remboursements. */
    suspend fun delete(loanId: String) = withContext(Dispatchers.Default) {
        val loan = db.loanQueries.selectById(loanId).executeAsOneOrNull() ?: return@withContext
        val now = nowMillis()
        db.transaction {
            // Each payment's transaction is reversed before the loan's own transaction. Everything
            // happens in one database transaction, so a failure leaves no partly deleted loan.
            for (p in paymentsOf(loanId)) {
                reverseTx(p.tx_id, now)
                db.loanPaymentQueries.softDelete(now, now, p.id)
            }
            reverseTx(loan.tx_id, now)
            db.loanQueries.softDelete(now, now, loanId)
        }
    }

    private fun refreshStatus(loanId: String, now: Long) {
        val loan = db.loanQueries.selectById(loanId).executeAsOneOrNull() ?: return
        // A remaining amount of zero or less counts as settled. This covers a negative remainder,
        // for example after interest is lowered below what was already repaid.
        val status = if (remaining(loan) <= 0) "settled"
            else "open"
        // The row is written only on a real change, so updated_at moves only when the status
        // flips.
        if (status != loan.status) db.loanQueries.setStatus(status, now, loanId)
    }

    private fun reverseTx(txId: String?, now: Long) {
        if (txId == null) return
        val tx = db.financeTransactionQueries.selectById(txId).executeAsOneOrNull() ?: return
        db.financeTransactionQueries.softDelete(now, now, tx.id)
        // The stored type, accounts and amount are replayed with sign -1, undoing the +1 effect
        // applied when the transaction was created.
        FinanceTransactionRepository.applyEffectsNow(db, tx.type, tx.account_id, tx.to_account_id, tx.amount, -1, now)
    }
}
