package org.dortador.project.db.repo

import com.valriza.db.Loan
import com.valriza.db.Loan_payment

/**
 * Pure loan arithmetic.
 */
object LoanMath {
    /** principal + interest — the total due on the loan. */
    fun due(loan: Loan): Long = loan.principal + loan.interest

    /** due − sum of this loan's non-deleted payments. */
    fun remaining(loan: Loan, payments: List<Loan_payment>): Long =
        due(loan) - payments.filter { it.loan_id == loan.id && it.is_deleted == 0L }.sumOf { it.amount }

    /** Fraction repaid, clamped to 0f..1f; 1f when nothing is due. */
    fun paidFraction(loan: Loan, payments: List<Loan_payment>): Float {
        val d = due(loan)
        // Avoids dividing by zero. A zero or negative total due counts as fully repaid.
        if (d <= 0L) return 1f
        // Overpayment pushes this past 1 before clamping: due 100 with payments of 150 gives
        // 150/100 = 1.5, returned as 1f.
        val paid = (d - remaining(loan, payments)).toFloat() / d
        return paid.coerceIn(0f, 1f)
    }
}
