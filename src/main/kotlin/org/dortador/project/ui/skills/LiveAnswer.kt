package org.dortador.project.ui.skills

/** Réponse en cours de streaming. */
data class LiveAnswer(
    val conversationId: String,
    val question: String,
    val text: String = "",
    val sources: List<Source> = emptyList(),
    val questionId: String? = null,
    val answerId: String? = null,
    val status: String? = null,
    val error: String? = null,
)
