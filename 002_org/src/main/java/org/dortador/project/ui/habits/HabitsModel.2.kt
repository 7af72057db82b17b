package org.dortador.project.ui.habits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valriza.db.Craving_observation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddDates

/**
 * Craving manager. "Naming" picks the habit, "Describing" gathers sensations,
 * zones and intensity, and "Guidance" follows once the observation is recorded.
 */
class HabitsModel(private val repos: TeddRepositories, private val scope: CoroutineScope, private val core: CoreSession? = null) {
    var observations by mutableStateOf<List<Craving_observation>>(emptyList())
    var step by mutableStateOf(CravingStep.Idle)

    var habit by mutableStateOf("")
    var sensations by mutableStateOf("")
    var zones by mutableStateOf(setOf<String>())
    var intensity by mutableStateOf(5)

    /** Last recorded outcome. */
    var lastCrossed by mutableStateOf(true)

    /**
     * Most-observed habit first, counting validation rows too.
     */
    val knownHabits: List<String>
        get() = observations.groupingBy { it.habit }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key }

    val tallies: List<HabitTally>
        get() = observations.groupBy { it.habit }.map { (name, all) ->
            val craves = all.filter { it.outcome != "validated" }
            HabitTally(name, craves.size,
                craves.count { it.outcome == "crossed" },
                all.count { it.outcome == "validated" })
        }.sortedByDescending { it.observations + it.validations }

    val totalObservations: Int get() = observations.count { it.outcome != "validated" }
    val totalCrossings: Int get() = observations.count { it.outcome == "crossed" }

    /** Already validated today for this habit. */
    fun validatedToday(habit: String): Boolean =
        observations.any { it.habit == habit && it.outcome == "validated" && it.date == TeddDates.todayIso }

    /** Records a validation of the habit, at most once per day. */
    fun validate(habit: String) {
        if (validatedToday(habit)) return
        scope.launch { repos.cravings.validate(habit) }
        core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.habitValidated(habit))
    }

    /**
     * Sets built by setOf, plus and minus keep insertion order, so this is the earliest-toggled
     * zone still selected.
     */
    val dominantZone: String? get() = zones.firstOrNull()
    val canSubmit: Boolean get() = habit.isNotBlank()

    fun startCraving() {
        habit = ""; sensations = ""; zones = emptySet(); intensity = 5; step = CravingStep.Naming
    }
    fun pickHabit(name: String) { habit = name; step = CravingStep.Describing }
    fun toggleZone(zone: String) { zones = if (zone in zones) zones - zone else zones + zone }

    fun record(crossed: Boolean) {
        if (!canSubmit) return
        lastCrossed = crossed
        // Copy the fields into locals first, so the launched save keeps the values from this call
        // even if startCraving resets them before it runs.
        val h = habit; val s = sensations; val z = zones.toList(); val i = intensity
        scope.launch { repos.cravings.record(h, s, z, i, crossed) }
        core?.record(
            "1ebb51ce-dca7-49b5-b657-401e32ca348d",
            CoreFacts.cravingObserved(
                h,
                listOf(s, z.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" · "),
                !crossed,
                i,
            ),
        )
        // Moves to Guidance without waiting for the save to finish.
        step = CravingStep.Guidance
    }

    fun cancel() { step = CravingStep.Idle }
    fun finish() { step = CravingStep.Idle }
}
