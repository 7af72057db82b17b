/*
 * Exercises HabitsModel's craving and validation flows on an in-memory database. reload joins the
 * model's pending writes and feeds the stored craving rows back into observations, which the
 * tallies and validatedToday read.
 */
package org.dortador.project.ui.habits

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
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HabitsModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = HabitsModel(repos, scope)

    /** Waits for the model's saves, then feeds the stored rows back as the screen does. */
    private suspend fun reload() {
        scope.coroutineContext.job.children.forEach { it.join() }
        model.observations = repos.cravings.observeAll().first()
    }

    @Test
    fun `observing a craving records it and counts it in the tallies`() = runBlocking {
        model.startCraving()
        model.pickHabit("sucre")
        model.toggleZone("ventre")
        model.intensity = 7
        // Recording a craving that was not crossed moves the flow on to the Guidance step.
        model.record(crossed = false)
        assertEquals(CravingStep.Guidance, model.step)
        model.startCraving()
        model.pickHabit("sucre")
        model.record(crossed = true)
        reload()
        val tally = model.tallies.single()
        assertEquals(HabitTally("sucre", observations = 2, crossings = 1), tally)
        // One crossing out of two observations gives a crossing rate of 1 / 2 = 50.
        assertEquals(50, tally.crossingRate)
    }

    @Test
    fun `a habit is validated at most once a day`() = runBlocking {
        assertFalse(model.validatedToday("marche"))
        model.validate("marche")
        reload()
        assertTrue(model.validatedToday("marche"))
        // A second validation on the same day is ignored, so the tally shows one validation;
        // validating adds nothing to totalObservations.
        model.validate("marche")
        reload()
        assertEquals(1, model.tallies.single().validations)
        assertEquals(0, model.totalObservations)
    }
}
