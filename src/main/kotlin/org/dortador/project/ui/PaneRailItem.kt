/*
 * Bundles one rail entry's key, label, icon string, selected flag, optional color and click
 * callback.
 */
package org.dortador.project.ui

import androidx.compose.ui.graphics.Color

class PaneRailItem(
    val key: String,
    val label: String,
    val icon: String,
    val selected: Boolean = false,
    val color: Color? = null,
    val onClick: () -> Unit,
)
