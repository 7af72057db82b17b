package org.dortador.project.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Agrégats financiers du cœur (décisions et dépenses par catégorie). */
@Serializable
data class CoreFinance(
    @SerialName("total_depense") val totalDepense: Double = 0.0,
    @SerialName("total_decisions") val totalDecisions: Int = 0,
    @SerialName("decisions_rationnelles") val decisionsRationnelles: Int = 0,
    @SerialName("depenses_par_categorie") val parCategorie: Map<String, Double> = emptyMap(),
) {
    /** Taux de décisions rationnelles en % ; null si aucune décision. */
    val taux: Int? get() = if (totalDecisions == 0) null else (decisionsRationnelles * 100.0 / totalDecisions).toInt()
}
