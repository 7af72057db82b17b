/*
 * Holds an option's title and an optional hint, which defaults to null.
 */
package org.dortador.project.ui

class DecisionOption(
    val title: String,
    val hint: String? = null,
)
