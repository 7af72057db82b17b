package org.dortador.project.db.repo

/**
 * Loan direction markers.
 */
object LoanDirection {
    /**
     * Plain lower-case strings. Compare against these constants instead of retyped literals.
     */
    const val LENT = "lent"
    const val BORROWED = "borrowed"
}
