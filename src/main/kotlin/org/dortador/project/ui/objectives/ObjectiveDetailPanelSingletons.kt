/*
 * Holds five icon lambdas for the objective detail panel in one singleton object; each is built
 * once on first access and then shared as the same reference, and fixes a TeddIcon's name, size,
 * tint and, for some, stroke width.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Cached `@Composable` icon lambdas for `ObjectiveDetailPanel.kt`.
 */
internal object ObjectiveDetailPanelSingletons {
    val editIcon: @Composable () -> Unit = {
        TeddIcon("edit", size = 12.dp, tint = TeddTokens.ink, strokeWidth = 1.8.dp)
    }
    val trashIcon: @Composable () -> Unit = {
        TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkMuted)
    }
    /**
     * Rotating the plus glyph by 45 degrees inside a Box makes it draw as an X shape.
     */
    val rotatedPlusIcon: @Composable () -> Unit = {
        Box(modifier = Modifier.rotate(45f)) {
            TeddIcon("plus", size = 14.dp, tint = TeddTokens.inkMuted)
        }
    }
    val mindmapIcon: @Composable () -> Unit = {
        TeddIcon("mindmap", size = 11.dp, tint = TeddTokens.modNotes, strokeWidth = 2.dp)
    }
    val plusIcon: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.dp)
    }
}
