/*
 * Provides two chevron lambdas, identical except for the icon name, that each draw a 16.dp
 * TeddIcon in inkMuted with no fifth argument.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Shared icon content used by the focus timeline.
object FocusTimelineIcons {
    /**
     * Created once with the object, so every caller shares this lambda instance.
     */
    val chevronLeftIcon: @Composable () -> Unit = {
        TeddIcon("chevron-left", Modifier, 16.dp, TeddTokens.inkMuted)
    }

    val chevronRightIcon: @Composable () -> Unit = {
        TeddIcon("chevron-right", Modifier, 16.dp, TeddTokens.inkMuted)
    }
}
