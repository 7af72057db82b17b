/*
 * Stores two 12.dp icon lambdas, created once and reused, that call TeddIcon with a name, a size
 * and a TeddTokens colour.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Shared icon content used by the compact focus parts.
object FocusCompactPartsIcons {
    /**
     * Adds a 2.4.dp fifth argument that calendarIcon omits.
     */
    val checkIcon: @Composable () -> Unit = {
        TeddIcon("check", Modifier, 12.dp, TeddTokens.onAction, 2.4.dp)
    }

    val calendarIcon: @Composable () -> Unit = {
        TeddIcon("calendar", Modifier, 12.dp, TeddTokens.inkMuted)
    }
}
