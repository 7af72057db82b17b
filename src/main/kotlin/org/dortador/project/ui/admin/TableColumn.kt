/*
 * Describes a table column: its label, a weight defaulting to 1, and an optional fixed width.
 */
package org.dortador.project.ui.admin

import androidx.compose.ui.unit.Dp

class TableColumn(val label: String, val weight: Float = 1f, val width: Dp? = null)
