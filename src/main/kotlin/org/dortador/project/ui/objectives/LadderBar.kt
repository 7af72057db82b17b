/*
 * Bar data: day span, ISO dates, progress and done/late flags.
 */
package org.dortador.project.ui.objectives

data class LadderBar(
    val id: String,
    val title: String,
    val start: Int,
    val end: Int,
    val startIso: String?,
    val endIso: String?,
    val progress: Int,
    val done: Boolean,
    val late: Boolean,
) {
    /**
     * True only when both ISO dates are null; one date alone counts as dated.
     */
    val undated get() = startIso == null && endIso == null
}
