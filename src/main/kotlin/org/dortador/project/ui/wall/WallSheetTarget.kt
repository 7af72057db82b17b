package org.dortador.project.ui.wall

import androidx.compose.ui.geometry.Offset
import com.valriza.db.Wall_card

/**
 * Identifies what the card sheet is targeting: an existing [card], or — when [card] is null —
 * a new card of [defaultKind].
 */
class WallSheetTarget(
    val card: Wall_card?,
    val from: Offset,
    val defaultKind: String,
)
