package org.dortador.project.ui.notes.ink

/** A sampled stroke point: position [x], [y] and pressure [p]. */
class InkPoint(val x: Float, val y: Float, val p: Float)
