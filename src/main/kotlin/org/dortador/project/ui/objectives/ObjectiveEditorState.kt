/*
 * Tells whether the objective editor is closed, creating a new objective, or editing one by id.
 */
package org.dortador.project.ui.objectives

sealed interface ObjectiveEditorState {
    data object Closed : ObjectiveEditorState
    data object New : ObjectiveEditorState
    data class Edit(val id: String) : ObjectiveEditorState
}
