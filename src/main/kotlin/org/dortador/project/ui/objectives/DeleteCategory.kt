/*
 * Deletes a category by passing only its id to the repository's softDelete call.
 */
package org.dortador.project.ui.objectives

import com.valriza.db.Category

import org.dortador.project.db.repo.CategoryRepository

internal suspend fun deleteCategory(
    repository: CategoryRepository,
    cat: Category,
) {
    repository.softDelete(cat.id)
}
