/*
 * Enumerates four chip tone values: Soft, Solid, Ghost and Neutral.
 */
package org.dortador.project.ui

enum class ChipTone { Soft, Solid, Ghost, Neutral }
