package org.dortador.project.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Une compétence centrale, avec ses heures cumulées et son palier.
 * Le temps cumulé est conservé en valeur brute (secondes).
 */
@Serializable
data class CoreCompetence(
    val id: String = "",
    val nom: String = "",
    val categorie: String = "",
    @SerialName("temps_cumule_secondes") val secondes: Long = 0,
    val sessions: Long = 0,
    @SerialName("heures_cible") val heuresCible: Long? = null,
    val palier: String = "DEBUTANT",
    @SerialName("palier_suivant") val palierSuivant: String? = null,
    @SerialName("heures_avant_palier_suivant") val heuresAvantSuivant: Long? = null,
    @SerialName("auto_explications") val explications: List<String> = emptyList()
) {
    /**
     * Computed on each read and not serialized; dividing by 3600.0 keeps the fraction, so 5400
     * seconds gives 1.5 hours rather than 1.
     */
    val heures: Double get() = secondes / 3600.0
}
