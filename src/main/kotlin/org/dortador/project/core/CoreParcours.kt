/*
 * Holds a serializable progress record made of a list of steps, three optional step or level
 * markers, and minute, second and percentage counters.
 */
package org.dortador.project.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key; the
 * SerialName annotations map each multiword property to a snake_case key.
 */
@Serializable
data class CoreParcours(
    @SerialName("competence_id")
    val competenceId: String = "",
    val titre: String = "",
    val etapes: List<CoreParcoursEtape> = emptyList(),
    @SerialName("etape_courante")
    val etapeCourante: String? = null,
    @SerialName("prochaine_feuille")
    val prochaineFeuille: String? = null,
    @SerialName("palier_atteint")
    val palierAtteint: String? = null,
    @SerialName("minutes_prevues")
    val minutesPrevues: Long = 0L,
    @SerialName("minutes_faites")
    val minutesFaites: Long = 0L,
    @SerialName("secondes_focus")
    val secondesFocus: Long = 0L,
    val pourcentage: Int = 0,
)
