/*
 * Holds one recommendation from the core: an action, a number of minutes and a label.
 */
package org.dortador.project.core

data class CoreRecommendation(
    val action: String,
    val minutes: Int,
    val label: String,
)
