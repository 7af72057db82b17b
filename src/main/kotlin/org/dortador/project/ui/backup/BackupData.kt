package org.dortador.project.ui.backup

import org.dortador.project.sync.SyncStatus
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.settings.SupabaseConnector
import org.dortador.project.ui.settings.SyncBindings

/**
 * Backup tab state.
 *
 * Cloud (Supabase) is optional: [bindings] is non-null only when a cloud
 * provider is available, and drives the live sync trigger.
 */

internal class BackupData(
    val bindings: SyncBindings?,            // non-null ⇔ cloud provider (Supabase)
    val connector: SupabaseConnector?,      // connect gate
    val syncState: SyncUiState,
    val history: List<BackupEntry>,
    val gap: BackupGap,
    val monthCount: Int,
    val hoursSince: Double,
    val domainStats: List<BackupDomainStats>,
    val settings: BackupSettings,
    val applySettings: (BackupSettings) -> Unit,
) {
    /** A cloud backup is available only when sync bindings exist. */
    val cloudAvailable: Boolean get() = bindings != null
    /**
     * True only while the status is Syncing; every other status reads false.
     */
    val syncing: Boolean get() = syncState.status is SyncStatus.Syncing
    /**
     * The first Success in list order, so which entry counts depends on how history is ordered;
     * null when nothing succeeded.
     */
    val lastOk: BackupEntry? get() = history.firstOrNull { it.status == BackupStatus.Success }

    /** Per-module stats. Empty when there are no domain stats. */
    val modules: List<BackupModule> get() = if (domainStats.isNotEmpty()) domainStats.toUiModules() else emptyList()

    /** Total size in KB across all domains. */
    val totalKb: Int get() = domainStats.sumOf { it.sizeKb }

    /** Total rows across all domains. */
    val totalRows: Int get() = domainStats.sumOf { it.rowCount }

    /** Live sync-now (cloud), only when sync is enabled. */
    fun runCloudSync() {
        // Without bindings there is no cloud provider, so this does nothing.
        val b = bindings ?: return
        // When sync is disabled, the request is dropped without any feedback.
        if (syncState.enabled) b.onSyncNow()
    }

}
