package org.dortador.project.relations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An answer about a person to a question, given on a day.
 */
@Serializable
@SerialName("answer")
data class AnswerData(
    val personId: String,
    val question: String,
    val answer: String,
    val day: String,
) : RelationData()
