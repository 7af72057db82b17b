/*
 * Holds one composable lambda that draws the "plus" icon at 14 dp, tinted with
 * TeddTokens.onAction.
 */
package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal object ProjectsScreenIcons {
    /**
     * Unlike the icons in ProjectsExpandedPartsIcons, this one passes a fifth argument, 2.2 dp, to
     * TeddIcon.
     */
    val addIcon: @Composable () -> Unit = { TeddIcon("plus", Modifier, 14.dp, TeddTokens.onAction, 2.2f.dp) }
}
