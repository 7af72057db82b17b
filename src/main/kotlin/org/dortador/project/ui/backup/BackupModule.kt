package org.dortador.project.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import org.dortador.project.ui.TeddTokens

/** Module de sauvegarde ; sa couleur d'identité vient du domaine de même id dans BACKUP_DOMAINS (repli : TeddTokens.inkMuted). */
data class BackupModule(
    val id: String,
    val name: String,
    val icon: String,
    val enabled: Boolean,
    val sizeKb: Int,
    val rowCount: Int = 0,
) {
    /**
     * Getter is composable because TeddTokens is read in composition; searches BACKUP_DOMAINS by
     * id on each read, else inkMuted.
     */
    @get:Composable @get:ReadOnlyComposable
    val color: Color get() = BACKUP_DOMAINS.firstOrNull { it.id == id }?.color ?: TeddTokens.inkMuted
}
