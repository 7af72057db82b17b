/*
 * Creates a category from the entered name, color and icon, then resets the input states so the
 * form is ready for another entry.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.MutableState

import com.valriza.db.Category

import org.dortador.project.db.repo.CategoryRepository

internal suspend fun createCategory(
    repository: CategoryRepository,
    categories: List<Category>,
    newName: MutableState<String>,
    newColor: MutableState<String>,
    newIcon: MutableState<String>,
) {
    // The order index is the current list size, so with three categories the new one gets 3.
    repository.create(
        newName.value.trim(),
        newColor.value,
        newIcon.value,
        categories.size.toLong(),
    )
    // Reset the input fields to their defaults after creating
    newName.value = ""
    newColor.value = CategoryColorPalette[0]
    newIcon.value = CategoryIconPalette[0]
}
