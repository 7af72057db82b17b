package org.dortador.project.core

import kotlinx.serialization.Serializable

/**
 * Le snapshot consolidé de « vérité métier », indexé par identifiant canonique.
 *
 * Les collections sont des `Map` (clé = identifiant canonique). Lookup par les « localIds » de
 * l'app via [competenceOf] / [parcoursOf] qui canonicalisent d'abord.
 */
@Serializable
data class CoreSnapshot(
    val competences: Map<String, CoreCompetence> = emptyMap(),
    val finance: CoreFinance = CoreFinance(),
    val revisions: Map<String, CoreCarte> = emptyMap(),
    val parcours: Map<String, CoreParcours> = emptyMap(),
    val coherence: List<CoreCoherence> = emptyList(),
) {
    /** Compétence d'un localId quelconque, après canonicalisation. */
    fun competenceOf(localId: String): CoreCompetence? = competences[CoreIds.canonical(localId)]

    /**
     * Like competenceOf, the localId is canonicalised first, so localIds with the same canonical
     * form reach the same entry; null when no parcours has that key.
     */
    fun parcoursOf(localId: String): CoreParcours? = parcours[CoreIds.canonical(localId)]
}
