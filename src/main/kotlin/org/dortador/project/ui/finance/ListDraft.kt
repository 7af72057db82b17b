/*
 * Holds the fields of an expense list as plain values.
 */
package org.dortador.project.ui.finance

data class ListDraft(
    val name: String,
    val description: String?,
    val status: String,
    val date: String?,
    val recurrence: String,
    val resetMode: String,
)
