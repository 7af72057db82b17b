package org.dortador.project.ui.finance

import androidx.compose.ui.graphics.Color

/** Résumé des transactions affichées. */
data class TxSummary(
    val txCount: Int,
    val expense: Long,
    val income: Long,
    val net: Long,
    val topCategoryName: String?,
    val topCategoryColor: Color?,
    val topCategoryAmount: Long,
)
