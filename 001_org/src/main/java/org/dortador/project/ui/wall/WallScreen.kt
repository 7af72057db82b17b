package org.dortador.project.ui.wall

/**
 * Compile-time constant, inlined where used and visible only in this file.
 */
private const val FIRST_WAVE = 12
