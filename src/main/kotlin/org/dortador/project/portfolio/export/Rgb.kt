/*
 * An RGB colour, with each channel as a PDF float from 0 to 1.
 */
package org.dortador.project.portfolio.export

internal data class Rgb(val r: Float, val g: Float, val b: Float)
