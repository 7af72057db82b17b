/*
 * Holds the data for one menu item: a label and click action, optional icon, hint, shortcut text
 * and section, and flags for state.
 */
package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The checked argument is not stored as a property; either it or selected being true makes
 * selected true.
 */
public class TeddMenuEntry(
    public val label: String,
    public val onClick: () -> Unit,
    public val icon: String? = null,
    public val iconColor: Color? = null,
    public val leading: (@Composable () -> Unit)? = null,
    public val hint: String? = null,
    public val kbd: String? = null,
    selected: Boolean = false,
    public val danger: Boolean = false,
    public val enabled: Boolean = true,
    public val section: String? = null,
    public val keepOpen: Boolean = false,
    checked: Boolean = false,
) {
    /** Marked with a check; [checked] stands for it. */
    public val selected: Boolean = selected || checked
}
