package org.dortador.project.relations

/** Une fiche ouverte, avec son identifiant et sa date de création. */
data class Opened<T : RelationData>(
    val id: String,
    val data: T,
    val createdAt: Long,
)
