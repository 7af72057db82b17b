/*
 * Suspending asset save that waits for the repository write. A new asset is created with the
 * current list size as its order index, and an existing one is updated keeping its valuation date,
 * archived flag and order index. Dialog flags are left untouched.
 */
package org.dortador.project.ui.finance

import com.valriza.db.Asset

suspend fun FinanceModel.saveAsset(
    existing: Asset?,
    name: String,
    kind: String,
    currency: String,
    value: Long?,
    purchasePrice: Long?,
    acquired: String?,
    note: String?,
) {
    if (existing == null) {
        repos.assets.create(name, kind, currency, value, purchasePrice, acquired, note, assets.size.toLong())
    } else {
        repos.assets.update(
            existing.id, name, kind, currency, value, purchasePrice, acquired,
            existing.valued_at, note, existing.archived != 0L, existing.order_index,
        )
    }
}
