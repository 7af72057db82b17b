package org.dortador.project.relations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Saisie d'une action sur une relation : la personne concernée, le type d'action, le jour, une note
 * libre, la bascule `fits` et l'éventuelle référence `repairs`.
 */
@Serializable
@SerialName("action")
data class ActionData(
    val personId: String,
    val type: String,
    val day: String,
    val note: String = "",
    val fits: Boolean = false,
    val repairs: String? = null,
) : RelationData()
