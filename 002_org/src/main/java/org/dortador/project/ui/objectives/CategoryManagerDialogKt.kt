package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Icon slots are held as vals, so each caller shares one lambda instance rather than building a
 * new one on every composition.
 */
object CategoryManagerDialogKt {
    // x-mark via plus rotated 45°
    internal val rotatedPlusIcon: @Composable () -> Unit = {
        Box(Modifier.rotate(45f)) { TeddIcon("plus", size = 14.dp, tint = TeddTokens.inkMuted) }
    }
    /**
     * Unlike the muted icons, this one uses the onAction tint and a 2.2.dp stroke.
     */
    internal val plusIconOnAction: @Composable () -> Unit = { TeddIcon("plus", size = 13.dp, tint = TeddTokens.onAction, stroke = 2.2.dp) }
    internal val editIcon: @Composable () -> Unit = { TeddIcon("edit", size = 13.dp, tint = TeddTokens.inkMuted) }
    internal val trashIcon: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted) }
}
