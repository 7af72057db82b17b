/*
 * Exercises ReviewModel on an in-memory database. Saves and deletions are launched on a private
 * scope and settled, then the cards and skills are reloaded into the model. The second test
 * separates what answer changes at once (the count, the revealed flag and the current card) from
 * the result message, which appears only after the launched work has settled.
 */
package org.dortador.project.ui.review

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
import kotlin.test.assertTrue

class ReviewModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = ReviewModel(repos, scope)

    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }
    private suspend fun reload() {
        model.cards = repos.flashcards.observeAll().first()
        model.skills = repos.skills.observeAll().first()
    }

    @Test
    fun `cards are created, filtered by skill, edited and deleted`() = runBlocking {
        val skill = repos.skills.create("Anglais")
        model.save(null, "cat", "chat", skill, null)
        model.save(null, "2+2", "4", null, null)
        settle(); reload()
        assertEquals(2, model.dueCount)
        // Setting skillFilter narrows due to the cards tagged with that skill, so only the first
        // card remains and becomes current.
        model.skillFilter = skill
        assertEquals(listOf("cat"), model.due.map { it.front })
        val card = model.current!!
        // Passing the existing card edits it in place, so after the reload current is still that
        // card, now with the new back.
        model.save(card, "dog", "chien", skill, "animal")
        settle(); reload()
        assertEquals("chien", model.current?.back)
        model.delete(model.current!!)
        settle(); reload()
        assertTrue(model.filtered.isEmpty())
    }

    @Test
    fun `a due card is revealed then graded, and the session moves on`() = runBlocking {
        model.save(null, "cat", "chat", null, null)
        model.save(null, "dog", "chien", null, null)
        settle(); reload()
        val first = model.current!!
        model.reveal()
        assertTrue(model.revealed)
        model.answer(true)
        // Checked before settle, because answer updates these fields synchronously.
        assertEquals(1, model.doneToday)
        assertEquals(false, model.revealed)
        assertTrue(model.current?.id != first.id)
        settle()
        // Without the native core the next date stays unknown and the user is told so.
        assertEquals("Noté, mais sans noyau la prochaine date reste inconnue.", model.lastResult)
        // With two cards and both answered, the session has no card left, so current becomes null.
        model.answer(false)
        assertNull(model.current)
        model.restartSession()
        settle(); reload()
        assertEquals(0, model.doneToday)
    }
}
