/*
 * Exercises ProjectsModel on an in-memory database. Each model action is launched on a private
 * scope and settled, and then the organizations, projects and skills the model would otherwise get
 * from its screen are reloaded. projectWithColumns builds the fixture most tests start from: one
 * organization, one project inside it and two status columns. The checks cover editing an
 * organization and deleting it together with its projects, selecting a newly saved project, and a
 * task's path from creation through ticking, moving between columns and the pomodoro pool to
 * deletion.
 */
package org.dortador.project.ui.projects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.createRepositories
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectsModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = ProjectsModel(repos, scope)

    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    /** Reloads the lists the screen observes, as rememberProjectsModel does. */
    private suspend fun reload() {
        model.organizations = repos.organizations.observeAll().first()
        model.projects = repos.projects.observeAll().first()
        model.skills = repos.skills.observeAll().first()
    }

    /**
     * Returns the project id with its status ids sorted by order_index, so index 0 is the column
     * saved with order 0 and index 1 is the one saved with order 1. The statuses are read from the
     * repository because reload does not fill them.
     */
    private suspend fun projectWithColumns(): Pair<String, List<String>> {
        model.saveOrganization(null, "Atelier", "#C6F432", "grid")
        settle(); reload()
        model.saveProject(null, model.organizations.single().id, "Site", "#5AB0F0", "code", "", "", null)
        settle(); reload()
        val pid = model.projects.single().id
        model.saveStatus(pid, null, 0, "À faire", "#94A3B8", false)
        settle()
        model.saveStatus(pid, null, 1, "Fait", "#7DD3A8", true)
        settle()
        return pid to repos.projectStatus.observeByProject(pid).first().sortedBy { it.order_index }.map { it.id }
    }

    @Test
    fun `editing an organization renames it and deleting it deletes its projects`() = runBlocking {
        projectWithColumns()
        val org = model.organizations.single()
        // Opening an edit form first lets the test check that saving closes it, as the later
        // assertNull on orgFormMode expects.
        model.orgFormMode = OrgFormMode.Edit(org)
        model.saveOrganization(org, "Atelier bois", org.color, org.icon)
        settle(); reload()
        assertEquals("Atelier bois", model.organizations.single().name)
        assertNull(model.orgFormMode)
        model.deleteOrganization(model.organizations.single())
        settle(); reload()
        assertEquals(emptyList(), model.organizations)
        assertEquals(emptyList(), model.projects)
    }

    @Test
    fun `a new project is selected and tagged with its skill`() = runBlocking {
        val skillId = repos.skills.create("Kotlin")
        model.saveOrganization(null, "Atelier", "#C6F432", "grid")
        settle(); reload()
        model.saveProject(null, model.organizations.single().id, "Appli", "#5AB0F0", "code", "Une appli", "", skillId)
        settle(); reload()
        val p = model.projects.single()
        // The save selects the project it just created, so selectedProjectId already holds its id
        // once the launched job has settled.
        assertEquals(p.id, model.selectedProjectId)
        assertEquals(skillId, p.skill_id)
        assertEquals("Une appli", p.description)
    }

    @Test
    fun `a task added in a column is ticked, moved, sent to focus and deleted`() = runBlocking {
        val (pid, cols) = projectWithColumns()
        model.createTask(pid, cols[0], "Maquette")
        settle()
        var task = repos.tasks.observeByProject(pid).first().single()
        assertEquals(cols[0], task.status_id)

        model.toggleDone(task)
        settle()
        assertEquals("done", repos.tasks.observeByProject(pid).first().single().status)

        // Rereads the task so the move starts from the row as toggleDone left it, not from the
        // copy read before the toggle.
        task = repos.tasks.observeByProject(pid).first().single()
        // Called directly rather than through the model, so its write is finished when it returns
        // and the assertion needs no settle.
        moveTaskToStatus(repos, task, cols[1])
        assertEquals(cols[1], repos.tasks.observeByProject(pid).first().single().status_id)

        model.sendTaskToPomodoro(task)
        settle()
        // openTodaySession gets the same TODAY_ISO that the task's pool date is compared with, so
        // both checks refer to the same day.
        val session = repos.pomodoro.openTodaySession(TODAY_ISO)
        assertEquals(listOf(task.id), repos.pomodoroItems.listBySession(session.id).map { it.source_id })
        assertEquals(TODAY_ISO, repos.tasks.observeByProject(pid).first().single().pomodoro_pool_date)

        model.deleteTask(task)
        settle()
        assertTrue(repos.tasks.observeByProject(pid).first().isEmpty())
    }
}
