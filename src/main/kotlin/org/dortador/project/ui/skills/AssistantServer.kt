package org.dortador.project.ui.skills

/**
 * How the assistant reaches the server: [prepare] readies a conversation, [ask] sends a question
 * and reports the reply through [onEvent].
 */
interface AssistantServer {
    /**
     * The reply arrives through onEvent as text deltas, each tagged with its message id.
     */
    suspend fun ask(
        skillId: String,
        conversationId: String,
        question: String,
        onEvent: suspend (messageId: String, delta: String) -> Unit,
    )

    suspend fun prepare(skillId: String, conversationId: String)
}
