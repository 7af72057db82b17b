/*
 * Defines four string values for loan-related transaction types, also gathered into the ALL set.
 */
package org.dortador.project.db.repo

/**
 * Loan-related transaction type values.
 */
object LoanTx {
    const val LOAN_GIVEN = "loan_given"

    const val LOAN_RECEIVED = "loan_received"

    const val REPAYMENT_RECEIVED = "repayment_received"

    const val REPAYMENT_PAID = "repayment_paid"

    val ALL: Set<String> = setOf(LOAN_GIVEN, LOAN_RECEIVED, REPAYMENT_RECEIVED, REPAYMENT_PAID)
}
