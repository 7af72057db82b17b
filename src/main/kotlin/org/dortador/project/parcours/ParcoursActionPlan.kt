/*
 * Plain record for one project action: its code, title, minutes, deliverable and acceptance
 * criterion.
 */
package org.dortador.project.parcours

data class ParcoursActionPlan(
    val code: String,
    val title: String,
    val minutes: Int,
    val deliverable: String?,
    val acceptance: String?,
)
