/*
 * Bundles observable sync UI state with callbacks for toggling sync, syncing immediately and
 * checking the remote.
 */
package org.dortador.project.ui.settings

import kotlinx.coroutines.flow.StateFlow
import org.dortador.project.sync.SyncUiState

/**
 * 同步行为。
 */
interface SyncBindings {
    val state: StateFlow<SyncUiState>
    val projectUrl: String?
    fun onToggle(on: Boolean)
    fun onSyncNow()
    /** 默认不执行任何操作。 */
    fun onCheckRemote() {}
}
