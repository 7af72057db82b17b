package org.dortador.project.ui.objectives

/** A ladder step and its sub-steps. */
data class LadderStep(val bar: LadderBar, val subs: List<LadderBar>)
