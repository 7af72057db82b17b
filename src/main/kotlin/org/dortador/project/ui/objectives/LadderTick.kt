/*
 * An axis tick: a day number and its display label.
 */
package org.dortador.project.ui.objectives

data class LadderTick(val day: Int, val label: String)
