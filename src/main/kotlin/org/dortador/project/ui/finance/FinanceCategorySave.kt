package org.dortador.project.ui.finance

import com.valriza.db.Finance_category
import org.dortador.project.db.TeddRepositories

/**
 * Create or update a finance category. Updates keep the category's existing
 * `order_index`; new ones are appended last within their type.
 */
internal suspend fun saveFinanceCategory(
    target: Finance_category?,
    repos: TeddRepositories,
    name: String,
    catType: String,
    icon: String,
    color: String,
    cats: List<Finance_category>
) {
    if (target == null) {
        // The index counts only categories of the same type: three existing "expense" categories
        // give orderIndex 3.
        repos.financeCategories.create(
            name, catType, icon, color,
            orderIndex = cats.count { it.type == catType }.toLong())
    } else {
        // The target's order_index is kept even when catType changes.
        repos.financeCategories.update(
            target.id, name, catType, icon, color, target.order_index)
    }
}
