/*
 * Groups one expense entry's fields into an immutable record, where only description and catId may
 * be null.
 */
package org.dortador.project.ui.finance

data class PendingExpense(
    val accountId: String,
    val date: String,
    val amount: Long,
    val description: String?,
    val catId: String?,
    val currency: String,
)
