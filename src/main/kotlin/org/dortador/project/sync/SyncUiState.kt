package org.dortador.project.sync

/** UI-facing sync state. */
data class SyncUiState(
    val enabled: Boolean,
    val status: SyncStatus,
    val lastSyncAt: Long?,
    val pendingChanges: Int,
    val errorMessage: String?,
    val history: List<SyncRunEntry> = emptyList(),
    /** Per-table sync status. */
    val tables: List<SyncTableStatus> = emptyList(),
    /** True while a remote check is in flight. */
    val checkingRemote: Boolean = false,
    /** When the remote was last checked. `null` = not yet checked. */
    val remoteCheckedAt: Long? = null,
    /** When the next automatic retry will fire, if any. */
    val nextRetryAt: Long? = null,
    val consecutiveFailures: Int = 0,
)
