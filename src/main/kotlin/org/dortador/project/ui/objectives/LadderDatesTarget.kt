package org.dortador.project.ui.objectives

/** The bar whose dates are being edited, and whether it is a step (else a sub-step). */
internal data class LadderDatesTarget(val bar: LadderBar, val isStep: Boolean)
