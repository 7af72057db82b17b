package org.dortador.project.ui.admin

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that auto-saves the editor on each emitted value.
 */
internal class EditorSaveCollector(
    private val ed: EditorState,
    private val model: AdminModel
) : FlowCollector<String> {
    /**
     * The emitted string is unused. Each emission only re-checks the editor flags before saving.
     */
    override suspend fun emit(value: String) {
        // Auto-save only when the piece isn't online, is loaded, has unsaved changes and no save is running.
        if (!ed.online && ed.ready && ed.dirty && !ed.saving) {
            model.saveEditor(null)
        }
    }
}
