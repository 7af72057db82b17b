/*
 * Supplies thirteen icon lambdas for the expanded objectives parts from one singleton object, each
 * built once on first access and reused as the same reference. Nine are edit or trash glyphs at 11
 * to 14 dp; the rest are plus, check and rotated-plus variants.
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
 * Cached `@Composable` icon lambdas for `ObjectivesExpandedParts.kt`.
 */
internal object ObjectivesExpandedPartsSingletons {
    val addIcon16: @Composable () -> Unit = { TeddIcon("plus", size = 16.dp, tint = TeddTokens.inkMuted) }
    /**
     * This plus takes the onAction tint and a heavier 2.2 dp stroke, the same pair
     * ObjectiveEditorSingletons.confirmIcon uses.
     */
    val addIconOnAction14: @Composable () -> Unit = {
        TeddIcon("plus", size = 14.dp, tint = TeddTokens.onAction, strokeWidth = 2.2.dp)
    }
    val editIcon14: @Composable () -> Unit = { TeddIcon("edit", size = 14.dp, tint = TeddTokens.inkMuted) }
    val deleteIcon14: @Composable () -> Unit = { TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted) }

    /**
     * The Subtle variants use TeddTokens.inkSubtle instead of inkMuted; otherwise they match the
     * glyph and size in their names.
     */
    val deleteIconSubtle12: @Composable () -> Unit = {
        TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkSubtle)
    }
    val confirmIcon13: @Composable () -> Unit = {
        TeddIcon("check", size = 13.dp, tint = TeddTokens.limeStrong, strokeWidth = 2.5.dp)
    }
    /**
     * The 45-degree rotation draws the plus as an X, here at 13 dp with a 2 dp stroke.
     */
    val rotatedAddIcon13: @Composable () -> Unit = {
        Box(modifier = Modifier.rotate(45f)) {
            TeddIcon("plus", size = 13.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.dp)
        }
    }
    val editIconSubtle11: @Composable () -> Unit = {
        TeddIcon("edit", size = 11.dp, tint = TeddTokens.inkSubtle)
    }
    val deleteIconSubtle11: @Composable () -> Unit = {
        TeddIcon("trash", size = 11.dp, tint = TeddTokens.inkSubtle)
    }
    val editIcon12: @Composable () -> Unit = {
        TeddIcon("edit", size = 12.dp, tint = TeddTokens.inkMuted)
    }
    val deleteIcon12: @Composable () -> Unit = {
        TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkMuted)
    }
    val editIcon13: @Composable () -> Unit = {
        TeddIcon("edit", size = 13.dp, tint = TeddTokens.inkMuted)
    }
    val deleteIcon13: @Composable () -> Unit = {
        TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted)
    }
}
