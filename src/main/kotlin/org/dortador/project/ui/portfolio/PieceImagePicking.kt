package org.dortador.project.ui.portfolio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.ui.admin.TeddImagePicker

/**
 * Choisit une image pour une réalisation et l'ajoute à ses images.
 * Sans sélecteur d'image, ne fait rien.
 */
internal suspend fun pickPieceImage(
    scope: CoroutineScope,
    model: PortfolioModel,
    pieceId: String,
    imageError: MutableState<String?>,
    images: MutableState<List<PieceImage>>,
) {
    val select = TeddImagePicker.pick ?: return
    // A picker failure or no selection returns quietly, leaving both states unchanged.
    val picked = scope.runCatching { select() }.getOrNull() ?: return
    // 6 Mo au plus
    if (picked.bytes.size > 6291456) {
        // The limit is 6 × 1024 × 1024 bytes; an image of exactly that size passes.
        imageError.value = "Cette image est trop lourde (6 Mo au plus)."
        return
    }
    imageError.value = null
    images.value = images.value + PieceImages.store(model.repos.db, pieceId, picked)
}
