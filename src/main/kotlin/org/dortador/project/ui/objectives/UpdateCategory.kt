/*
 * Saves edits to an existing category: the caller-supplied name plus the current color and icon
 * states.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.MutableState

import com.valriza.db.Category

import org.dortador.project.db.repo.CategoryRepository

internal suspend fun updateCategory(
    repository: CategoryRepository,
    cat: Category,
    trimmed: String,
    editingColor: MutableState<String>,
    editingIcon: MutableState<String>,
) {
    // The category's existing order index is passed back as it was, so an edit leaves its order
    // unchanged.
    repository.update(
        id = cat.id,
        name = trimmed,
        color = editingColor.value,
        icon = editingIcon.value,
        orderIndex = cat.order_index,
    )
}
