/*
 * Stores the mind map screen's icons as top-level composable lambdas, each created once and reused
 * wherever a slot needs it. Six of them call TeddIcon at 16 dp in full ink, while the close icon
 * is smaller and muted.
 */
package org.dortador.project.ui.mindmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal val screenBackIcon: @Composable () -> Unit = @Composable {
    TeddIcon("arrow-left", size = 16.dp, tint = TeddTokens.ink)
}

internal val screenSearchIcon: @Composable () -> Unit = @Composable {
    TeddIcon("search", size = 16.dp, tint = TeddTokens.ink)
}

internal val screenFoldIcon: @Composable () -> Unit = @Composable {
    TeddIcon("fold", size = 16.dp, tint = TeddTokens.ink)
}

internal val screenUnfoldIcon: @Composable () -> Unit = @Composable {
    TeddIcon("unfold", size = 16.dp, tint = TeddTokens.ink)
}

internal val screenImageIcon: @Composable () -> Unit = @Composable {
    TeddIcon("image", size = 16.dp, tint = TeddTokens.ink)
}

internal val screenMoreIcon: @Composable () -> Unit = @Composable {
    TeddIcon("more", size = 16.dp, tint = TeddTokens.ink)
}

/**
 * Uses the 14 dp size and muted tint, matching the node panel's small close icon rather than this
 * screen's other icons.
 */
internal val screenCloseIcon: @Composable () -> Unit = @Composable {
    TeddIcon("x", size = 14.dp, tint = TeddTokens.inkMuted)
}
