/*
 * Keeps the node panel's fixed composable content as top-level lambda values, created once and
 * shared by every caller: close and trash icons in muted ink, and an empty-result message.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

internal val nodePanelCloseIcon: @Composable () -> Unit = @Composable {
    TeddIcon("x", size = 16.dp, tint = TeddTokens.inkMuted)
}

internal val nodePanelSmallCloseIcon: @Composable () -> Unit = @Composable {
    TeddIcon("x", size = 14.dp, tint = TeddTokens.inkMuted)
}

internal val nodePanelTrashIcon: @Composable () -> Unit = @Composable {
    TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
}

/**
 * The LazyItemScope receiver lets this be passed as lazy list item content; the caption says that
 * no note matches.
 */
internal val nodePanelNoMatchText: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Aucune note ne correspond.", color = TeddTokens.inkMuted, style = TeddType.caption)
}
