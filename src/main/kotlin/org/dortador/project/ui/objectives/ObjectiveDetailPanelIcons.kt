/*
 * Prebuilt composable lambdas, each drawing one named TeddIcon glyph at a fixed size and
 * TeddTokens colour, so callers can hand them to any slot expecting an icon.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal object ObjectiveDetailPanelIcons {
    @JvmField
    val editIcon: @Composable () -> Unit = {
        TeddIcon("edit", Modifier, 12.dp, TeddTokens.ink, 1.8.dp)
    }

    /**
     * Passes no fifth argument, so TeddIcon's default applies, unlike editIcon's 1.8.dp.
     */
    @JvmField
    val trashIcon: @Composable () -> Unit = {
        TeddIcon("trash", Modifier, 12.dp, TeddTokens.inkMuted)
    }

    // A plus turned by 45 degrees, drawn as a cross.
    @JvmField
    val rotatedPlusIcon: @Composable () -> Unit = {
        Box(Modifier.rotate(45f)) {
            TeddIcon("plus", Modifier, 14.dp, TeddTokens.inkMuted)
        }
    }

    @JvmField
    val mindmapIcon: @Composable () -> Unit = {
        TeddIcon("mindmap", Modifier, 11.dp, TeddTokens.modNotes, 2.dp)
    }

    /**
     * Same "plus" glyph as rotatedPlusIcon, but unrotated, 11.dp instead of 14.dp, and with an
     * explicit 2.dp fifth argument.
     */
    @JvmField
    val addIcon: @Composable () -> Unit = {
        TeddIcon("plus", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }
}
