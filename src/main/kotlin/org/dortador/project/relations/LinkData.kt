package org.dortador.project.relations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A directed relation between two persons: `fromId` is the subject of the link, `toId` its
 * object.
 */
@Serializable
@SerialName("link")
data class LinkData(
    val fromId: String,
    val toId: String,
    /** Identifier of the relation type. */
    val type: String,
    val note: String = "",
) : RelationData()
