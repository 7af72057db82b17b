/*
 * Drives the habits screen's craving tool and its per-habit statistics. rememberHabitsModel builds
 * one HabitsModel per repository and core session, then pushes the latest list of recorded
 * observations into it on each recomposition. The model moves through CravingStep: startCraving
 * clears the draft and opens Naming, pickHabit moves to Describing, record saves the draft in the
 * background and shows Guidance, and cancel or finish return to Idle. Counts and habit lists are
 * recomputed from the observations on every read, and validation rows are counted apart from
 * craving rows.
 */
package org.dortador.project.ui.habits

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Craving_observation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddDates

/** Zones du corps. */
val BODY_ZONES = listOf("gorge", "poitrine", "ventre", "mains", "chaleur", "tête")

/** Crée et mémorise le modèle de l'écran habitudes, alimenté par les observations enregistrées. */
@Composable
fun rememberHabitsModel(repos: TeddRepositories): HabitsModel {
    val scope = rememberCoroutineScope()
    val core = LocalCoreSession.current
    // Keyed on repos and core, so a change to either builds a fresh model and drops any draft in
    // progress.
    val model =
        remember(repos, core) { HabitsModel(repos, scope, core) }
    // Assigned outside remember, so every recomposition hands the model the latest emitted list;
    // it stays empty until the first emission.
    model.observations = repos.cravings.observeAll().collectAsState(initial = emptyList()).value
    return model
}

/**
 * Guidance somatique : un titre et une indication selon la zone du corps ;
 * indication générale si la zone est absente ou inconnue.
 */
fun somaticGuidance(zone: String?): Pair<String, String> = when (zone) {
    "ventre" -> "Creux abdominal · faim apparente" to
            "Pose ton attention au creux du ventre. Regarde la sensation comme une vague : elle monte, elle atteint un sommet, elle redescend."
    "tête" -> "Rumination · pensée qui insiste" to
            "Nomme la pensée à voix basse : « voilà l'envie qui parle ». Reviens au poids de ton corps sur le siège, trois fois de suite."
    "gorge" -> "Contraction laryngée · pulsion de déglutition" to
            "Pose ta conscience sur ta gorge. Sens la tension comme un objet physique. Laisse ta salive descendre lentement, sans forcer."
    "mains" -> "Agitation périphérique · besoin de saisir" to
            "Ouvre les mains, paumes vers le haut. Sens le fourmillement dans les doigts. Ne serre rien pendant trois respirations."
    "poitrine" -> "Serrement thoracique · souffle court" to
            "Pose une main sur ta poitrine. Observe où le serrement commence et où il s'arrête. Laisse l'air entrer sous la main, sans l'aider."
    "chaleur" -> "Montée thermique · afflux" to
            "Repère où la chaleur est la plus forte. Suis son bord, comme on suit le contour d'une tache. Elle change de forme quand on la regarde."
    else -> "Observer, sans agir" to
            "Assieds-toi. Cherche où l'envie se sent dans le corps, exactement. Décris-la en silence pendant trois respirations : elle change toute seule."
}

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
     * Habits ordered by row count, validations included, most frequent first; ties keep first-seen
     * order because the sort is stable. Two "café" rows and one "sucre" row give ["café",
     * "sucre"].
     */
    val knownHabits: List<String>
        get() = observations.groupingBy { it.habit }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key }

    /**
     * Validation rows are left out of observations and crossings but counted in validations.
     * Outcomes crossed, crossed, other, validated give observations 3, crossings 2, validations 1
     * and crossingRate 2*100/3 = 66.
     */
    val tallies: List<HabitTally>
        get() = observations.groupBy { it.habit }.map { (name, all) ->
            val craves = all.filter { it.outcome != "validated" }
            HabitTally(name, craves.size,
                craves.count { it.outcome == "crossed" },
                all.count { it.outcome == "validated" })
        }.sortedByDescending { it.observations + it.validations }

    /**
     * A "crossed" row is never a "validated" row, so totalCrossings never exceeds
     * totalObservations.
     */
    val totalObservations: Int get() = observations.count { it.outcome != "validated" }
    val totalCrossings: Int get() = observations.count { it.outcome == "crossed" }

    /** Already validated today for this habit. */
    fun validatedToday(habit: String): Boolean =
        observations.any { it.habit == habit && it.outcome == "validated" && it.date == TeddDates.todayIso }

    /** Records a validation of the habit, at most once per day. */
    fun validate(habit: String) {
        if (validatedToday(habit)) return
        scope.launch { repos.cravings.validate(habit) }
        // Sent right away, without waiting for the launched write, and skipped when there is no
        // core session.
        core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.habitValidated(habit))
    }

    /**
     * Sets built by + and - keep insertion order, so this is the earliest selected zone that is
     * still selected.
     */
    val dominantZone: String? get() = zones.firstOrNull()
    /**
     * Only the habit is required; sensations and zones may be empty.
     */
    val canSubmit: Boolean get() = habit.isNotBlank()

    fun startCraving() {
        habit = ""; sensations = ""; zones = emptySet(); intensity = 5; step = CravingStep.Naming
    }
    fun pickHabit(name: String) { habit = name; step = CravingStep.Describing }
    /**
     * Builds a new set so that the state assignment triggers recomposition.
     */
    fun toggleZone(zone: String) { zones = if (zone in zones) zones - zone else zones + zone }

    fun record(crossed: Boolean) {
        // Returns without changing step when the habit is blank.
        if (!canSubmit) return
        lastCrossed = crossed
        // Copies the draft into locals so the coroutine saves the values from this call, even if
        // startCraving resets the fields before the write runs.
        val h = habit; val s = sensations; val z = zones.toList(); val i = intensity
        scope.launch { repos.cravings.record(h, s, z, i, crossed) }
        // The description joins the non-blank parts: sensations "serré" with zones gorge and mains
        // give "serré · gorge, mains". The third argument is the negation of crossed.
        core?.record(
            "1ebb51ce-dca7-49b5-b657-401e32ca348d",
            CoreFacts.cravingObserved(
                h,
                listOf(s, z.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" · "),
                !crossed,
                i,
            ),
        )
        // Switches to Guidance at once, without waiting for the save.
        step = CravingStep.Guidance
    }

    /**
     * Leaves the draft fields as they are; only startCraving resets them.
     */
    fun cancel() { step = CravingStep.Idle }
    fun finish() { step = CravingStep.Idle }
}
