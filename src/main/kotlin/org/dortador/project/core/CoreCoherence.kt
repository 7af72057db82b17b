/*
 * Holds one serializable record per competence: hours, budget, a ratio and an alert flag, stored
 * under snake_case keys.
 */
package org.dortador.project.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any of these keys missing.
 */
@Serializable
data class CoreCoherence(
    @SerialName("competence_id") val competenceId: String = "",
    @SerialName("competence_nom") val competenceNom: String = "",
    @SerialName("temps_heures") val heures: Double = 0.0,
    @SerialName("budget_depense") val budget: Double = 0.0,
    @SerialName("ratio_coherence") val ratio: Double = 0.0,
    @SerialName("alerte_illusion") val alerte: Boolean = false,
)
