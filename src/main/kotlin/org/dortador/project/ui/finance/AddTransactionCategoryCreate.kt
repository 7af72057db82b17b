package org.dortador.project.ui.finance

import androidx.compose.runtime.MutableState

/**
 * `createCategory` suspend callback: creates a category with the current name
 * and type, then selects it (its returned id).
 */
internal class AddTransactionCategoryCreate(
    private val onCreateCategory: suspend (String, String) -> String?,
    private val nom: String,
    private val typeState: MutableState<String>,
    private val catIdState: MutableState<String>,
) {
    suspend fun createCategory() {
        // The type is read at call time, but `nom` was fixed at construction, so later name edits
        // are not seen.
        val newId = onCreateCategory(nom, typeState.value)
        // Select the created category, or keep the current selection when no id came back.
        catIdState.value = newId ?: catIdState.value
    }
}
