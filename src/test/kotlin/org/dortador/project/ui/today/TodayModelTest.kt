/*
 * Drives a TodayModel against repositories on an in-memory database, with a coroutine scope whose
 * launched jobs each test waits on before reading results back. Each test sets model fields or
 * calls its actions, settles, then checks both the stored rows and the values the model derives.
 */
package org.dortador.project.ui.today

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.createRepositories
import org.dortador.project.ui.TeddSnackbarState
import kotlin.test.Test
import kotlin.test.assertEquals

class TodayModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = TodayModel(repos, scope, TeddSnackbarState())

    /**
     * Joins each child job the model has launched in the scope, so its writes have finished before
     * the test reads the repositories.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    @Test
    fun `quick capture adds the task to today's focus and clears the field`() = runBlocking {
        // A blank draft is submitted first. The single title found afterwards shows that it added
        // nothing, and that the spaces around the second draft are trimmed.
        model.quickDraft = "   "
        model.submitQuick()
        model.quickDraft = "  Appeler le plombier "
        model.submitQuick()
        settle()
        assertEquals("", model.quickDraft)
        val session = repos.pomodoro.openTodaySession(TODAY_ISO)
        assertEquals(listOf("Appeler le plombier"), repos.pomodoroItems.listBySession(session.id).map { it.custom_title })
    }

    @Test
    fun `ticking a pool task marks it done and takes it out of the pool`() = runBlocking {
        repos.tasks.create(ParentKind.Standalone, "Payer le loyer", dueDate = TODAY_ISO, estimatedMinutes = 15)
        // The test copies the current task list into the model's field itself, and pool and
        // recommendation are read from that copy.
        model.tasks = repos.tasks.observeAll().first()
        val task = model.pool.single()
        assertEquals(15, model.recommendation?.minutes)
        model.toggleTask(task)
        settle()
        model.tasks = repos.tasks.observeAll().first()
        assertEquals("done", model.tasks.single().status)
        assertEquals(emptyList(), model.pool)
        assertEquals(1, model.doneToday)
    }
}
