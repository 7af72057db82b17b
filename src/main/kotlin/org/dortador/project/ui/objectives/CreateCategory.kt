package org.dortador.project.ui.objectives

import androidx.compose.runtime.MutableState

import com.valriza.db.Category

import org.dortador.project.db.repo.CategoryRepository

internal suspend fun createCategory(
    repository: CategoryRepository,
    categories: List<Category>,
    newNameDelegate: MutableState<String>,
    newColorDelegate: MutableState<String>,
    newIconDelegate: MutableState<String>,
) {
    // The new order index is the current count, which appends the category last: three existing
    // categories give index 3.
    repository.create(
        newNameDelegate.value.trim(),
        newColorDelegate.value,
        newIconDelegate.value,
        categories.size.toLong(),
    )
    // Reset the input fields to their defaults after creating
    newNameDelegate.value = ""
    // If create throws, these resets are skipped and the typed values stay.
    newColorDelegate.value = CategoryColorPalette[0]
    newIconDelegate.value = CategoryIconPalette[0]
}
