/*
 * Exercises AssistantModel against an in-memory database, with the server supplied through a
 * lambda that returns either a ScriptedServer or null. The scripted server replays the same event
 * and data pairs for every question, so the model's handling of the stream can be checked from
 * start to finish: message ids, sources, text deltas and completion. The other tests cover the
 * path with no server and undo after deleting a conversation.
 */
package org.dortador.project.ui.skills

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AssistantModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Created once per test instance with runBlocking because a property initializer cannot
     * suspend.
     */
    private val skillId = runBlocking { repos.skills.create("Python") }

    /** Answers every question with the same streamed events, as the server's SSE does. */
    private class ScriptedServer(val events: List<Pair<String, String>>) : AssistantServer {
        /**
         * Counts prepare calls so a test can check how many times the model prepared before
         * asking.
         */
        var prepared = 0
        override suspend fun prepare(skillId: String, conversationId: String) { prepared++ }
        override suspend fun ask(skillId: String, conversationId: String, question: String, onEvent: suspend (String, String) -> Unit) {
            events.forEach { (e, d) -> onEvent(e, d) }
        }
    }

    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    @Test
    fun `a question gets a streamed answer with its sources`() = runBlocking {
        // The two deltas are joined in order into "Une boucle répète.", and after the done event
        // the answer is expected to be complete.
        val server = ScriptedServer(
            listOf(
                "message" to """{"user_message_id":"q1","assistant_message_id":"a1"}""",
                "sources" to """[{"resource_id":"r1","title":"Cours","page":3,"excerpt":"Une boucle for"}]""",
                "delta" to """{"text":"Une boucle "}""",
                "delta" to """{"text":"répète."}""",
                "done" to "{}",
            ),
        )
        val model = AssistantModel(repos.assistant, skillId, scope, { server })
        model.newConversation()
        settle()
        // Conversations are assigned by hand because nothing here collects the repository flow for
        // the model.
        model.conversations = repos.assistant.observeConversations(skillId).first()
        val id = model.selectedId!!
        model.draft = "C'est quoi une boucle ?"
        model.send()
        settle()
        assertEquals(1, server.prepared)
        assertEquals("", model.draft)
        val answer = model.shown.last()
        assertEquals("Une boucle répète.", answer.text)
        assertEquals("complete", answer.status)
        assertEquals("Cours", answer.sources.single().title)
        assertEquals(id, model.live?.conversationId)
    }

    @Test
    fun `without a server the question stays in the draft`() = runBlocking {
        // A provider that returns null leaves send with no server, so the draft is kept and no
        // live answer starts.
        val model = AssistantModel(repos.assistant, skillId, scope, { null })
        model.newConversation()
        settle()
        model.draft = "Bonjour"
        model.send()
        settle()
        assertEquals("Bonjour", model.draft)
        assertNull(model.live)
    }

    @Test
    fun `a deleted conversation is restored by undo`() = runBlocking {
        val model = AssistantModel(repos.assistant, skillId, scope, { null })
        model.newConversation()
        settle()
        val c = repos.assistant.observeConversations(skillId).first().single()
        model.delete(c)
        settle()
        assertEquals(emptyList(), repos.assistant.observeConversations(skillId).first())
        // Undo brings back the same conversation id rather than creating a new conversation.
        model.undo()
        settle()
        assertEquals(listOf(c.id), repos.assistant.observeConversations(skillId).first().map { it.id })
    }
}
