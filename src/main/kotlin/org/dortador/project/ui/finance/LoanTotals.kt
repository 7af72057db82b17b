/*
 * Holds receivable and debt totals together as one immutable pair of Long values.
 */
package org.dortador.project.ui.finance

internal data class LoanTotals(val receivable: Long, val debt: Long)
