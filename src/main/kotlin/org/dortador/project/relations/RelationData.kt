package org.dortador.project.relations

import kotlinx.serialization.Serializable

/** Une fiche relationnelle : personne, lien, action ou réponse. */
@Serializable
sealed class RelationData
