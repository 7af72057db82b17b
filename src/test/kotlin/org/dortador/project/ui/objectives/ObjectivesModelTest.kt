/*
 * Exercises ObjectivesModel and the objective helpers around it against an in-memory database:
 * progress, deadline, ladder dates, categories, reordering, mind maps and skill navigation. Tests
 * build ObjectiveDraft values with draft, save them with saveObjective, and call reload to copy
 * the objective, category and skill lists into the model as the screen would. Saves and helper
 * calls are read back without settle, while deleting, ticking and sending to Pomodoro are launched
 * in the scope and need settle first.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.createRepositories
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ObjectivesModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = ObjectivesModel(repos, scope, TeddSnackbarState())

    /**
     * Joins only the jobs that exist when it is called.
     */
    private suspend fun settle() = scope.coroutineContext.job.children.forEach { it.join() }

    /** Reloads the lists the screen observes, as rememberObjectivesModel does. */
    private suspend fun reload() {
        model.objectives = repos.objectives.observeAll().first()
        model.categories = repos.categories.observeAll().first()
        model.skills = repos.skills.observeAll().first()
    }

    /**
     * Fills the remaining ObjectiveDraft fields with empty text and zero, so each test names only
     * what it checks.
     */
    private fun draft(
        title: String,
        milestones: List<MilestoneDraft> = emptyList(),
        microTasks: List<MicroTaskDraft> = emptyList(),
        categoryId: String? = null,
        skillId: String? = null,
        deadline: String = "2031-06-30",
        status: String = "active",
    ) = ObjectiveDraft(title, "", "", deadline, deadline.take(4).toLongOrNull(), status, 0, categoryId, skillId, milestones, microTasks)

    /**
     * Builds the objective most later tests start from: one dated Semi step and two micro-tasks of
     * 10 and 20 minutes. It returns that objective's id.
     */
    private suspend fun created(): String {
        model.saveObjective(
            null,
            draft(
                "Marathon",
                milestones = listOf(MilestoneDraft(null, "Semi", "2031-03-01", 0, "2031-01-10")),
                microTasks = listOf(MicroTaskDraft("Acheter des chaussures", 10), MicroTaskDraft("Courir 20 min", 20)),
            ),
            emptyList(),
        )
        reload()
        // Reloads without settle, so saveObjective's writes must be finished when it returns.
        return model.objectives.single().id
    }

    @Test
    fun `a new objective is saved with its steps, start dates, micro-tasks, category and skill`() = runBlocking {
        val cat = repos.categories.create("Sport", "#D6F545", "target")
        val skill = repos.skills.create("Course")
        model.openEditor()
        model.saveObjective(
            null,
            draft(
                "Marathon",
                milestones = listOf(MilestoneDraft(null, "Semi", "2031-03-01", 0, "2031-01-10")),
                microTasks = listOf(MicroTaskDraft("Acheter des chaussures", 10)),
                categoryId = cat, skillId = skill,
            ),
            emptyList(),
        )
        reload()
        val obj = model.objectives.single()
        assertEquals(cat, obj.category_id)
        assertEquals(skill, obj.skill_id)
        assertEquals(2031L, obj.year)
        val steps = repos.milestones.observeByObjective(obj.id).first()
        // A Premiers pas step is created ahead of the drafted Semi step, and the micro-tasks go
        // under it, the first step.
        assertEquals(listOf("Premiers pas", "Semi"), steps.map { it.title })
        assertEquals("2031-01-10", steps.single { it.title == "Semi" }.start_date)
        val tasks = repos.tasks.observeByMilestone(steps.first().id).first()
        assertEquals(listOf("Acheter des chaussures"), tasks.map { it.title })
        assertEquals(10L, tasks.single().estimated_minutes)
        // A successful save closes the editor.
        assertEquals(ObjectiveEditorState.Closed, model.editorState)
    }

    @Test
    fun `editing drops a removed step and moves a kept step's start date`() = runBlocking {
        val id = created()
        val obj = model.objectives.single()
        val before = repos.milestones.observeByObjective(id).first()
        val semi = before.single { it.title == "Semi" }
        model.saveObjective(
            obj,
            draft("Marathon de Lyon", milestones = listOf(MilestoneDraft(semi.id, "Semi", "2031-03-01", 0, "2031-02-01"))),
            before,
        )
        reload()
        assertEquals("Marathon de Lyon", model.objectives.single().title)
        val after = repos.milestones.observeByObjective(id).first()
        assertEquals(listOf("Semi"), after.map { it.title })
        assertEquals("2031-02-01", after.single().start_date)
    }

    @Test
    fun `deleting an objective removes it from the list`() = runBlocking {
        created()
        val obj = model.objectives.single()
        model.confirmDeleteId = obj.id
        model.deleteObjective(obj)
        settle(); reload()
        // deleteObjective also clears the pending confirmation id.
        assertNull(model.confirmDeleteId)
        assertEquals(emptyList(), model.objectives)
    }

    @Test
    fun `ticking a task marks it done and raises its step's progress`() = runBlocking {
        val id = created()
        val first = repos.milestones.observeByObjective(id).first().first()
        val task = repos.tasks.observeByMilestone(first.id).first().first()
        model.toggleTask(task)
        settle()
        assertEquals("done", repos.tasks.observeById(task.id).first()!!.status)
        // The first step holds two micro-tasks, so ticking one gives 1 / 2 = 50 progress.
        assertEquals(50L, repos.milestones.observeById(first.id).first()!!.progress)
    }

    @Test
    fun `a task sent to Pomodoro joins today's pool once`() = runBlocking {
        val id = created()
        val first = repos.milestones.observeByObjective(id).first().first()
        val task = repos.tasks.observeByMilestone(first.id).first().first()
        model.sendTaskToPomodoro(task)
        settle()
        // Sending sets the task's pomodoro_pool_date to today's ISO date.
        assertEquals(TODAY_ISO, repos.tasks.observeById(task.id).first()!!.pomodoro_pool_date)
        model.sendTaskToPomodoro(task)
        settle()
        // A second send finds the task already in today's pool and reports that in the snackbar
        // instead of adding it again.
        assertEquals("Déjà dans la liste Pomodoro", model.snackbar.message)
    }

    @Test
    fun `progress and deadline are set on the objective`() = runBlocking {
        created()
        // Writes 40 as the objective's progress directly in storage.
        updateObjectiveProgress(repos, model.objectives.single(), 40)
        reload()
        assertEquals(40L, model.objectives.single().progress)
        repos.setObjectiveDeadline(model.objectives.single(), "2032-01-15")
        reload()
        val obj = model.objectives.single()
        assertEquals("2032-01-15", obj.deadline)
        assertEquals(2032L, obj.year)
        // Changing the deadline recomputes the year from it and leaves the earlier progress
        // untouched.
        assertEquals(40L, obj.progress)
    }

    @Test
    fun `ladder dates are saved on the step or on the task and shape the ladder`() = runBlocking {
        val id = created()
        val obj = model.objectives.single()
        val semi = repos.milestones.observeByObjective(id).first().single { it.title == "Semi" }
        val first = repos.milestones.observeByObjective(id).first().first()
        val task = repos.tasks.observeByMilestone(first.id).first().first()
        val ladder0 = buildLadder(obj, listOf(semi), emptyMap(), "2031-01-01")!!
        // The ladder built from the single Semi step has one step, and saving its bar with isStep
        // = true writes the step's start date and deadline.
        saveLadderDates(LadderDatesTarget(ladder0.steps.single().bar, isStep = true), repos, "2031-01-20", "2031-02-20")
        val bar = buildLadder(obj, listOf(first), mapOf(first.id to listOf(task)), "2031-01-01")!!.steps.single().subs.single()
        // With isStep = false, the bar belongs to a task, and the two dates go to its start_date
        // and due_date.
        saveLadderDates(LadderDatesTarget(bar, isStep = false), repos, "2031-01-05", "2031-01-06")
        val steps = repos.milestones.observeByObjective(id).first()
        val savedSemi = steps.single { it.title == "Semi" }
        assertEquals("2031-01-20", savedSemi.start_date)
        assertEquals("2031-02-20", savedSemi.deadline)
        val savedTask = repos.tasks.observeById(task.id).first()!!
        assertEquals("2031-01-05", savedTask.start_date)
        assertEquals("2031-01-06", savedTask.due_date)
        val ladder = buildLadder(obj, steps, mapOf(first.id to listOf(savedTask)), "2031-01-01")!!
        val semiBar = ladder.steps.single { it.bar.id == savedSemi.id }.bar
        assertEquals("2031-01-20", semiBar.startIso)
        // A rebuilt ladder starts the step's bar on its saved start date, and the bar's end lies
        // after its start.
        assertTrue(semiBar.end > semiBar.start)
    }

    @Test
    fun `categories are created, renamed and deleted`() = runBlocking {
        val name = mutableStateOf("Santé")
        val color = mutableStateOf("#A8DEB0")
        val icon = mutableStateOf("heart")
        createCategory(repos.categories, emptyList(), name, color, icon)
        // A created category clears the name field it was given.
        assertEquals("", name.value)
        var cat = repos.categories.observeAll().first().single()
        assertEquals("Santé", cat.name)
        updateCategory(repos.categories, cat, "Santé et sport", mutableStateOf("#F5B544"), mutableStateOf("flame"))
        cat = repos.categories.observeAll().first().single()
        assertEquals("Santé et sport", cat.name)
        assertEquals("flame", cat.icon)
        deleteCategory(repos.categories, cat)
        assertEquals(emptyList(), repos.categories.observeAll().first())
    }

    @Test
    fun `steps and tasks are reordered`() = runBlocking {
        val id = created()
        val obj = model.objectives.single()
        // With two steps, moving index 0 to 1 swaps them; reorder does the same for the two tasks
        // under a step.
        reorderObjectiveMilestones(repos, obj, 0, 1)
        assertEquals(listOf("Semi", "Premiers pas"), repos.milestones.observeByObjective(id).first().map { it.title })
        val first = repos.milestones.observeByObjective(id).first().single { it.title == "Premiers pas" }
        reorder(repos, first, 0, 1)
        assertEquals(
            listOf("Courir 20 min", "Acheter des chaussures"),
            repos.tasks.observeByMilestone(first.id).first().map { it.title },
        )
    }

    @Test
    fun `a mind map opened for an objective is tied to it`() = runBlocking {
        created()
        val obj = model.objectives.single()
        var opened: String? = null
        openMindMapForObjective({ opened = it }, repos, obj)
        assertNotNull(opened)
        // The callback receives the new map's id, and that map is the only one listed for the
        // objective.
        assertEquals(listOf(opened), repos.mindMaps.observeByObjective(obj.id).first().map { it.id })
    }

    @Test
    fun `the list keeps the selected year, tab, category and skill`() = runBlocking {
        val cat = repos.categories.create("Sport", "#D6F545", "target")
        val skill = repos.skills.create("Course")
        model.saveObjective(null, draft("A", categoryId = cat, skillId = skill), emptyList())
        model.saveObjective(null, draft("B", deadline = "2030-05-01"), emptyList())
        model.saveObjective(null, draft("C", status = "done"), emptyList())
        reload()
        model.selectedYear = 2031L
        // The default tab leaves out C, which is done, and the year filter leaves out B, so only A
        // matches; the All tab then lets C back in.
        assertEquals(listOf("A"), model.filtered.map { it.title })
        model.selectedTab = ObjectiveTab.All
        assertEquals(setOf("A", "C"), model.filtered.map { it.title }.toSet())
        model.selectedYear = null
        model.selectedCat = cat
        assertEquals(listOf("A"), model.filtered.map { it.title })
        // The category value all means no category filter.
        model.selectedCat = "all"
        model.selectedSkill = skill
        assertEquals(listOf("A"), model.filtered.map { it.title })
    }

    @Test
    fun `going to the linked skill hands it to the skills screen`() {
        var went: Section? = null
        // Calling the handler with a skill id navigates to the Skills section and leaves the id
        // for NavIntent.consumeSkill.
        SkillNavHandler { went = it }("sk-course")
        assertEquals(Section.Skills, went)
        assertEquals("sk-course", NavIntent.consumeSkill())
    }
}
