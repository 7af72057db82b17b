package org.dortador.project.ui.objectives

/**
 * Private top-level class, so only code in this file can use it.
 */
private data class LadderDatesTarget(val bar: LadderBar, val isStep: Boolean)
