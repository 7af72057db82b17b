/*
 * Drives FocusModel and TimelineState against an in-memory database through the same calls the
 * focus screen makes, then reads stored rows back to check each effect. Model calls launch their
 * writes in the shared scope. Each test therefore follows them with settle, which joins those
 * jobs, and then reload, which reopens today's session and reassigns the model's session, items
 * and sorted list the way the screen would. Assertions read either those reloaded fields or the
 * repositories' flows directly.
 */
package org.dortador.project.ui.focus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.ParentKind
import org.dortador.project.db.createRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO
import org.dortador.project.ui.pomodoro.PomPriority
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FocusModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = FocusModel(repos, scope)

    /**
     * Joins only the children that exist when it is called, so a write launched after settle
     * starts is not awaited.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    /** Opens today's session and reloads its items, as rememberFocusModel does. */
    private suspend fun reload() {
        val s = repos.pomodoro.openTodaySession(POM_TODAY_ISO)
        model.session = s
        model.currentSession = repos.pomodoroSessions.observeById(s.id).first() ?: s
        model.items = repos.pomodoroItems.listBySession(s.id)
        // sortedItems is derived from items here, so it must be recomputed whenever items is
        // reassigned.
        model.sortedItems = sortItems(model.items)
    }

    @Test
    fun `quick items are added, edited, prioritised, ticked and removed`() = runBlocking {
        reload()
        model.quickDraft = "Lire le chapitre 3"
        model.quickMinutesDraft = "20"
        model.submitQuick()
        settle(); reload()
        val item = model.items.single()
        assertEquals("Lire le chapitre 3", item.custom_title)
        assertEquals(20L, item.estimated_minutes)

        model.openQuickEdit(item)
        // saveQuickEdit takes no item, so it edits the one openQuickEdit picked just before.
        model.saveQuickEdit("Lire le chapitre 4", 30)
        // The edit, priority and tick are all issued on the same snapshot and checked after one
        // settle; a single toggle leaves completed at 1.
        model.setPriority(item, PomPriority.Urgent)
        model.toggleItem(item)
        settle(); reload()
        val edited = model.items.single()
        assertEquals("Lire le chapitre 4", edited.custom_title)
        assertEquals(PomPriority.Urgent.value, edited.priority)
        assertEquals(1L, edited.completed)

        model.removeItem(edited)
        settle(); reload()
        assertTrue(model.items.isEmpty())
    }

    @Test
    fun `reordering stays within a priority group and is stored`() = runBlocking {
        reload()
        // Each submit is settled before the next, so the rows are stored as A, B, C, which is the
        // order sortedItems starts from.
        listOf("A", "B", "C").forEach { model.quickDraft = it; model.submitQuick(); settle() }
        reload()
        assertEquals(listOf("A", "B", "C"), model.sortedItems.map { it.custom_title })
        // Moving index 2 to index 0 turns A, B, C into C, A, B, and the order survives a reload,
        // so it is written to storage.
        model.moveItem(2, 0)
        settle(); reload()
        assertEquals(listOf("C", "A", "B"), model.sortedItems.map { it.custom_title })
    }

    @Test
    fun `a subtask is added, ticked, detached back into the list`() = runBlocking {
        reload()
        model.quickDraft = "Rapport"; model.submitQuick(); settle(); reload()
        val item = model.items.single()
        model.addSubtask(item, "Plan")
        settle()
        val check = repos.pomodoroChecks.observeByItem(item.id).first().single()
        model.toggleSubtask(item, check.id, true)
        settle()
        assertEquals(1L, repos.pomodoroChecks.observeByItem(item.id).first().single().checked)
        // Detaching turns the check into an item of its own, so today's list goes from one item to
        // two.
        model.detachSubtask(check.id)
        settle(); reload()
        assertEquals(2, model.items.size)
    }

    @Test
    fun `a launched task joins today's list and starts the timer on it`() = runBlocking {
        reload()
        val taskId = repos.tasks.create(ParentKind.Standalone, "Écrire l'intro")
        val task = repos.tasks.observeAll().first().single { it.id == taskId }
        // 40 is the planned length in minutes; it appears on the timer row and is also written as
        // the session's timer_minutes.
        model.launchTask(task, 40)
        settle(); reload()
        val item = model.items.single()
        assertEquals(taskId, item.source_id)
        assertEquals(item.id, model.selectedItemId)
        val timer = assertNotNull(repos.timerState.observe().first())
        assertEquals(1L, timer.running)
        assertEquals(40L, timer.planned_minutes)
        assertEquals(item.id, timer.item_id)
        assertEquals(40L, repos.pomodoroSessions.observeById(item.session_id).first()?.timer_minutes)
    }

    @Test
    fun `an ended run is recorded, gets its note and skill, and adds real minutes to its task`() = runBlocking {
        reload()
        val taskId = repos.tasks.create(ParentKind.Standalone, "Réviser")
        val skillId = repos.skills.create("Maths")
        val end = nowMillis()
        // The run starts 25 × 60 000 = 1 500 000 ms before end, making it 25 minutes long; the
        // call sets finishedRun, which the next two calls complete.
        model.onRunEnded(taskId, TimerRun(end - 25 * 60_000, end, 25, 25, null, true), null)
        val fr = assertNotNull(model.finishedRun)
        model.tagRunSkill(skillId)
        // The note is stored trimmed, and saving it clears finishedRun once the writes settle.
        model.saveRunNote("  Les intégrales par parties  ")
        settle()
        assertNull(model.finishedRun)
        val row = repos.focusSessions.observeAll().first().single { it.id == fr.rowId }
        assertEquals("Les intégrales par parties", row.note)
        assertEquals(skillId, row.skill_id)
        // The task was just created, so a real_minutes of 25 is exactly this run's contribution.
        assertEquals(25L, repos.tasks.observeAll().first().single { it.id == taskId }.real_minutes)
    }

    @Test
    fun `the day is extended, ended, and a past day is cloned into today`() = runBlocking {
        reload()
        model.setExtension("2099-01-03", "Session étendue")
        settle()
        assertEquals("2099-01-03", model.session?.date_end)
        model.setExtension(null)
        settle()
        assertNull(model.session?.date_end)

        val past = repos.pomodoroSessions.getOrCreateToday("2000-01-01")
        repos.pomodoroItems.addQuick(past.id, "Ancienne tâche", 4L, null)
        // Cloning copies the past session's items into today's list and switches the tab to Today.
        model.cloneSession(past.id)
        settle(); reload()
        assertEquals(listOf("Ancienne tâche"), model.items.map { it.custom_title })
        assertEquals(FocusTab.Today, model.tab)

        // The only item is ticked before the day is ended, and terminateToday then sets the
        // session status to done.
        model.toggleItem(model.items.single()); settle(); reload()
        model.terminateToday()
        settle()
        assertEquals("done", model.session?.status)
    }

    @Test
    fun `a planned time block is saved, retimed, confirmed done and deleted`() = runBlocking {
        reload()
        val timeline = TimelineState(repos, scope, model)
        // Minutes from midnight: 9 × 60 = 540, the start_min read back below. draft is non-null
        // only after newAt, and saveDraft stores it.
        timeline.newAt(9 * 60)
        timeline.draft = timeline.draft!!.copy(title = "Bloc écriture")
        timeline.saveDraft()
        settle()
        var block = repos.timeBlocks.observeDay(timeline.day).first().single()
        assertEquals(540L, block.start_min)
        // Retiming replaces both ends, giving 600 to 690, a 90-minute block.
        timeline.commitSpan(block.id, 600, 690)
        settle()
        block = repos.timeBlocks.observeDay(timeline.day).first().single()
        assertEquals(600L to 690L, block.start_min to block.end_min)
        timeline.confirm(block, "done")
        settle()
        assertEquals("done", repos.timeBlocks.observeDay(timeline.day).first().single().status)
        timeline.delete(block)
        settle()
        assertTrue(repos.timeBlocks.observeDay(timeline.day).first().isEmpty())
    }
}
