package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Each property holds one shared lambda instance. The bodies capture nothing, so the same instance
 * can be reused on every recomposition instead of being rebuilt.
 */
internal object ProjectsExpandedPartsIcons {
    /** "Add" glyph of the sidebar and column headers (ProjectsExpandedParts.kt:350). */
    val plusIcon: @Composable () -> Unit = { TeddIcon("plus", Modifier, 14.dp, TeddTokens.inkMuted) }

    /** Trigger of the "more" menus (ProjectsExpandedParts.kt:575). */
    val moreIcon: @Composable () -> Unit = { TeddIcon("more", Modifier, 16.dp, TeddTokens.inkMuted) }

    /** "Send to focus" on a kanban card (ProjectsExpandedParts.kt:1035). */
    val focusIcon: @Composable () -> Unit = { TeddIcon("focus", Modifier, 14.dp, TeddTokens.inkMuted) }

    /** "Send to focus" on a list row (ProjectsExpandedParts.kt:1303). */
    val focusRowIcon: @Composable () -> Unit = { TeddIcon("focus", Modifier, 14.dp, TeddTokens.inkMuted) }

    /** Close button of the task panel (ProjectsExpandedParts.kt:1450). */
    val closeIcon: @Composable () -> Unit = { TeddIcon("x", Modifier, 16.dp, TeddTokens.inkMuted) }
}
