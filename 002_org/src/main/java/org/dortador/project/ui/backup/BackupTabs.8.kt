package org.dortador.project.ui.backup

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddRadius
import org.dortador.project.ui.TeddSpace

/**
 * Built once at file level so every module tile shares the same shape and corner radius.
 */
private val TileShape = RoundedCornerShape(TeddRadius.Xl)

/**
 * Tile for one backup module; a row count of zero or below is passed as hasRows = false, so the
 * content renders its empty state.
 */
@Composable
private fun ModuleCard(module: BackupModule, modifier: Modifier = Modifier) = TeddCard(
    modifier = modifier,
    shape = TileShape,
    padding = PaddingValues(TeddSpace.S4),
) { moduleCardContent(module, hasRows = module.rowCount > 0) }

// Header sync button of the overview; only enabled when the cloud is both available and enabled.
@Composable
private fun RowScope.overviewSyncButton(
    onRunBackup: (BackupFormat) -> Unit,
    cloudAvailable: Boolean,
    cloudEnabled: Boolean,
) = TeddButton(
    text = "Synchroniser",
    onClick = { onRunBackup(BackupFormat.Json) },
    kind = TeddButtonKind.Primary,
    enabled = cloudAvailable && cloudEnabled,
    icon = "repeat",
)
