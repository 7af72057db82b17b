package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Shared icon content used by the expanded focus parts.
object FocusExpandedPartsIcons {
    /**
     * Created once with the object; at 16dp it is larger than the 12dp focus icons.
     */
    val settingsIcon: @Composable () -> Unit = {
        TeddIcon("settings", Modifier, 16.dp, TeddTokens.inkMuted)
    }
}
