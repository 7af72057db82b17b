/*
 * Keeps two reusable composable lambdas that each draw a 12.dp named TeddIcon in a TeddTokens
 * colour.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Shared icon content used by the focus components.
object FocusComponentsIcons {
    /**
     * Tinted onAction with an extra 2.4.dp argument; calendarIcon is inkMuted and passes none.
     */
    val checkIcon: @Composable () -> Unit = {
        TeddIcon("check", Modifier, 12.dp, TeddTokens.onAction, 2.4.dp)
    }

    val calendarIcon: @Composable () -> Unit = {
        TeddIcon("calendar", Modifier, 12.dp, TeddTokens.inkMuted)
    }
}
