package org.dortador.project.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Une étape du parcours. */
@Serializable
data class CoreParcoursEtape(
    val code: String = "",
    val titre: String = "",
    val genre: String = "module",
    val palier: String? = null,
    @SerialName("minutes_prevues") val minutesPrevues: Long = 0,
    @SerialName("minutes_faites") val minutesFaites: Long = 0,
    @SerialName("feuilles_faites") val feuillesFaites: Long = 0,
    @SerialName("feuilles_total") val feuillesTotal: Long = 0,
    @SerialName("secondes_focus") val secondesFocus: Long = 0,
    val terminee: Boolean = false,
)
