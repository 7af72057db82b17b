/*
 * Exercises SkillsModel on an in-memory database. Actions are launched on a private scope and
 * settle waits for them, but not for the model's long-running sharing coroutines. Then reload
 * copies skills, objectives, projects, tasks, milestones, parcours steps and project statuses into
 * the model. The tests cover saving and editing a skill with its tags, importing a parcours from
 * JSON and following its progress as tasks are ticked, and rejecting a broken file.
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
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SkillsModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = SkillsModel(repos, scope, null)

    /** The model's shared flows keep their own coroutines running; only the actions launched since are awaited. */
    private val sharing = scope.coroutineContext.job.children.toSet()

    private suspend fun settle() = scope.coroutineContext.job.children.filter { it !in sharing }.forEach { it.join() }

    /** Reloads the lists the screen observes, as rememberSkillsModel does. */
    private suspend fun reload() {
        model.skills = repos.skills.observeAll().first()
        model.objectives = repos.objectives.observeAll().first()
        model.projects = repos.projects.observeAll().first()
        model.tasks = repos.tasks.observeAll().first()
        model.milestones = repos.milestones.observeAll().first()
        model.steps = repos.parcours.observeAll().first()
        model.projectStatuses = repos.projectStatus.observeAll().first()
    }

    /**
     * One module, one objective and one task holding two micro entries. The test expects those two
     * entries as the step's leaves, so totalCount is 2.
     */
    private val parcoursJson = """
        {
          "competence": "Python",
          "parcours": [
            { "id": "M1", "titre": "Bases", "kind": "module",
              "objectifs": [ { "id": "M1.1", "titre": "Lire un fichier",
                "taches": [ { "id": "M1.1.1", "titre": "Ouvrir", "micro": [
                  { "titre": "Lire la doc", "min": 10, "type": "th" },
                  { "titre": "Essayer", "min": 15, "type": "pr" }
                ] } ] } ] }
          ]
        }
    """.trimIndent()

    @Test
    fun `a skill is created then edited`() = runBlocking {
        model.save(null, "Piano", "Jouer Satie", "#C6F432", "trend", 100, "musique", null)
        settle(); reload()
        val created = model.skills.single()
        assertEquals("Piano", created.name)
        model.save(created, "Piano classique", "Jouer Satie", created.color, created.icon, 120, "musique, art", "2030-01-01")
        settle(); reload()
        val edited = model.skills.single()
        assertEquals("Piano classique", edited.name)
        assertEquals(120L, edited.target_hours)
        // The tag string "musique, art" is split at the comma, with the space dropped.
        assertEquals(listOf("musique", "art"), model.tagsOf(edited))
    }

    @Test
    fun `a parcours read from JSON is imported and its progress follows the ticked tasks`() = runBlocking {
        model.readParcours(parcoursJson)
        assertNotNull(model.pendingImport)
        assertTrue(model.importErrors.isEmpty())
        // confirmImport creates the skill named by the file's competence field, which is why a
        // skill called Python is looked up afterwards.
        model.confirmImport(null)
        settle(); reload()
        val skill = model.skills.single { it.name == "Python" }
        val step = model.parcoursOf(skill.id).single()
        assertEquals(2, step.totalCount)
        assertEquals(0, step.doneCount)

        model.toggleTask(step.leaves.first())
        settle(); reload()
        val after = model.parcoursOf(skill.id).single()
        assertEquals(1, after.doneCount)
        // The expected doneMinutes is the ticked leaf's estimated_minutes converted to Int.
        assertEquals(step.leaves.first().estimated_minutes?.toInt(), after.doneMinutes)
    }

    @Test
    fun `a broken parcours file gives errors and no plan`() {
        // Checked at once, with no runBlocking or settle, because readParcours fills pendingImport
        // and importErrors before it returns.
        model.readParcours("""{ "parcours": [] }""")
        assertEquals(null, model.pendingImport)
        assertTrue(model.importErrors.isNotEmpty())
    }
}
