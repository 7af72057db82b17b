/*
 * Calls the wall card functions directly on repositories over an in-memory database, with no model
 * or coroutine scope, and reads cards back from the first value of observeAll. The tests cover:
 * parsing a quote with its author, filtering and searching with Wall.visible, and the quote of the
 * day. They also cover editing, pinning, tagging and soft deletion, and adding a quick task to
 * today's focus session.
 */
package org.dortador.project.ui.wall

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.createRepositories
import org.dortador.project.db.repo.Wall
import org.dortador.project.db.repo.WallFilter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WallJobsTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))

    private suspend fun cards() = repos.wall.observeAll().first()

    @Test
    fun `a posted quote keeps its author and shows under the Quotes filter and as quote of the day`() = runBlocking {
        // WallDraft.parse splits the first text at the dash into body and author. The plain second
        // card is not a quote, so the Quotes filter gives one card, which is also the quote of the
        // day.
        createWallCard(repos, WallDraft.parse("Le doute est le commencement de la sagesse — Aristote", "idea"))
        createWallCard(repos, WallDraft.parse("Ranger le garage", "idea"))
        val all = cards()
        val quotes = Wall.visible(all, WallFilter.Quotes, null, "")
        assertEquals(1, quotes.size)
        assertEquals("Le doute est le commencement de la sagesse", quotes[0].body)
        assertEquals("Aristote", quotes[0].author)
        assertEquals(quotes[0].id, Wall.quoteOfDay(all, TODAY_ISO)?.id)
        // Searching for garage under All returns only the card whose body holds that word.
        assertEquals(listOf("Ranger le garage"), Wall.visible(all, WallFilter.All, null, "garage").map { it.body })
    }

    @Test
    fun `editing, pinning, tagging and deleting a card`() = runBlocking {
        createWallCard(repos, WallDraft(body = "Une idée"))
        val card = cards().single()
        // The tags are typed as #Travail app, yet the Pinned filter with tag travail then finds
        // the card.
        updateWallCard(repos, card.id, WallDraft.of(card).copy(body = "Une idée mûrie", tags = "#Travail app"))
        toggleWallCardPinned(repos, cards().single())
        val edited = cards().single()
        assertEquals("Une idée mûrie", edited.body)
        // pinned is stored as a Long and reads 1 after one toggle from a new card.
        assertEquals(1L, edited.pinned)
        assertEquals(listOf(edited.id), Wall.visible(cards(), WallFilter.Pinned, "travail", "").map { it.id })

        softDeleteWallCard(repos, edited.id)
        assertTrue(cards().none { it.id == edited.id })
    }

    @Test
    fun `a card made into today's task lands in today's focus session`() = runBlocking {
        addQuickPomodoro(repos, "Écrire l'article")
        val session = repos.pomodoro.openTodaySession(TODAY_ISO)
        assertEquals(listOf("Écrire l'article"), repos.pomodoroItems.listBySession(session.id).map { it.custom_title })
    }
}
