/*
 * Gathers seven icon lambdas for the objective editor in one singleton object, each built once on
 * first access and then shared as the same reference.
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
 * Cached `@Composable` icon lambdas for `ObjectiveEditor.kt`.
 */
internal object ObjectiveEditorSingletons {
    /**
     * The 45-degree rotation turns the plus glyph into an X shape.
     */
    val rotatedAddIcon: @Composable () -> Unit = {
        Box(modifier = Modifier.rotate(45f)) {
            TeddIcon("plus", size = 14.dp, tint = TeddTokens.inkMuted, strokeWidth = 1.8.dp)
        }
    }
    val deleteIcon13: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted) }
    val confirmIcon: @Composable () -> Unit = {
        TeddIcon("check", size = 13.dp, tint = TeddTokens.onAction, strokeWidth = 2.2.dp)
    }
    val addIcon12: @Composable () -> Unit = { TeddIcon("plus", size = 12.dp, tint = TeddTokens.ink) }
    /**
     * Draws exactly like deleteIcon13, yet is its own lambda instance, so the two are never
     * reference-equal; addIconSecond12 relates to addIcon12 the same way.
     */
    val deleteIconSecond13: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted) }
    val addIconSecond12: @Composable () -> Unit = { TeddIcon("plus", size = 12.dp, tint = TeddTokens.ink) }
    val deleteIcon12: @Composable () -> Unit = { TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkMuted) }
}
