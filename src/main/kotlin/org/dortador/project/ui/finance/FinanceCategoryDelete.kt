/*
 * Marks a finance category deleted by passing only its id to the repository's softDelete call.
 */
package org.dortador.project.ui.finance

import com.valriza.db.Finance_category
import org.dortador.project.db.TeddRepositories

/** Soft-delete a category. */
internal suspend fun deleteFinanceCategory(repos: TeddRepositories, cat: Finance_category) {
    repos.financeCategories.softDelete(cat.id)
}
