package org.dortador.project.portfolio

import kotlinx.serialization.Serializable

/** Un lien et son libellé (le [label] est vide par défaut). */
@Serializable
data class PieceLink(val label: String = "", val url: String)
