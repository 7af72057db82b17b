package org.dortador.project.portfolio

import kotlinx.serialization.Serializable

/** Une image de la pièce : [url] de l'image et sa légende facultative. */
@Serializable
data class PieceImage(val url: String, val caption: String = "")
