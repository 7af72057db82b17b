package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState

import com.valriza.db.Skill
import com.valriza.db.Task

import java.util.Locale

import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreIds
import org.dortador.project.core.CoreParcours
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.rememberScreenModel
import org.dortador.project.ui.nav.NavIntent

const val SANS_FAMILLE = "autres"

/**
 * Facts needed to declare a parcours that the core does not know yet.
 * Nothing is emitted while a step has no leaves.
 */
fun missingParcoursFacts(
    skill: Skill,
    steps: List<ParcoursStepStats>,
    knownName: String?,
    isDone: (Task) -> Boolean,
): List<String> {
    // Any step with no leaves would give an incomplete declaration, so nothing at all is emitted
    // until every step has leaves.
    if (steps.isEmpty() || steps.any { it.leaves.isEmpty() }) return emptyList()
    return buildList {
        // The competence is created when the core has no name for it, or only the raw or canonical
        // id as its name.
        if (knownName == null || knownName == skill.id || knownName == CoreIds.canonical(skill.id)) {
            add(CoreFacts.competenceCreated(skill.id, skill.name, "Parcours"))
        }
        add(
            CoreFacts.parcoursDeclared(
                skill.id,
                skill.name,
                steps.map { s ->
                    CoreFacts.ParcoursStepFact(
                        s.step.code,
                        s.step.title,
                        s.isProject,
                        s.step.level_name,
                        s.leaves.map {
                            CoreFacts.ParcoursLeafFact(
                                it.id,
                                it.title,
                                (it.estimated_minutes ?: 0L).toInt(),
                                it.kind,
                            )
                        },
                    )
                },
            )
        )
        // Completions come after the declaration, so each leaf id they name is declared earlier in
        // the same list.
        steps.forEach { s ->
            s.leaves.filter(isDone).forEach {
                add(CoreFacts.parcoursLeafCompleted(skill.id, it.id))
            }
        }
    }
}

/**
 * Facts needed to bring a known parcours up to date: the whole declaration is
 * replayed when its structure changed, otherwise only the steps whose completed
 * leaves are ahead of the core.
 */
fun overdueParcoursFacts(
    skill: Skill,
    steps: List<ParcoursStepStats>,
    known: CoreParcours,
    isDone: (Task) -> Boolean,
): List<String> {
    if (steps.isEmpty() || steps.any { it.leaves.isEmpty() }) return emptyList()
    val coreSteps = known.etapes.associateBy { it.code }
    // Any change in step count, a step code the core lacks, or a different leaf total counts as a
    // structure change. For example, 3 leaves in the core and 4 here means a full redeclaration.
    val structureChanged = known.etapes.size != steps.size || steps.any { s ->
        val etape = coreSteps[s.step.code]
        etape == null || etape.feuillesTotal.toLong() != s.leaves.size.toLong()
    }
    // A step the core lacks counts as 0 done. For example, 2 done leaves here and 1 in the core
    // puts that step behind, and both its completions are replayed.
    val behind = steps.filter { s ->
        s.leaves.count(isDone) > (coreSteps[s.step.code]?.feuillesFaites ?: 0L)
    }
    if (!structureChanged && behind.isEmpty()) return emptyList()
    return buildList {
        if (structureChanged) {
            add(
                CoreFacts.parcoursDeclared(
                    skill.id,
                    skill.name,
                    steps.map { s ->
                        CoreFacts.ParcoursStepFact(
                            s.step.code,
                            s.step.title,
                            s.isProject,
                            s.step.level_name,
                            s.leaves.map {
                                CoreFacts.ParcoursLeafFact(
                                    it.id,
                                    it.title,
                                    (it.estimated_minutes ?: 0L).toInt(),
                                    it.kind,
                                )
                            },
                        )
                    },
                )
            )
        }
        // After a redeclaration, the completions of every step are sent again, not only those of
        // the steps that are behind.
        val toReplay = if (structureChanged) steps else behind
        toReplay.forEach { s ->
            s.leaves.filter(isDone).forEach {
                add(CoreFacts.parcoursLeafCompleted(skill.id, it.id))
            }
        }
    }
}

/**
 * For example, " A, b ,,a" gives ["a", "b"], and null gives an empty list.
 */
fun parseTags(raw: String?): List<String> =
    (raw ?: "").split(',')
        .map { it.trim().lowercase(Locale.ROOT) }
        .filter { it.isNotEmpty() }
        .distinct()

/**
 * An empty list gives null rather than an empty string.
 */
fun joinTags(tags: List<String>): String? =
    tags.joinToString(", ").takeIf { it.isNotBlank() }

@Composable
fun rememberSkillsModel(repos: TeddRepositories): SkillsModel {
    val core = LocalCoreSession.current
    val model = rememberScreenModel(repos, core, "skills") { s -> SkillsModel(repos, s, core) }

    // A skill requested through navigation opens directly in detail view.
    LaunchedEffect(Unit) {
        NavIntent.consumeSkill()?.let {
            model.selectedId = it
            model.overview = false
        }
    }

    model.skills = model.skillsFlow.collectAsState().value
    model.sessions = model.sessionsFlow.collectAsState().value
    model.objectives = model.objectivesFlow.collectAsState().value
    model.projects = model.projectsFlow.collectAsState().value
    model.coreSnapshot = core?.snapshot?.collectAsState()?.value
    model.tasks = model.tasksFlow.collectAsState().value
    model.milestones = model.milestonesFlow.collectAsState().value
    model.steps = model.stepsFlow.collectAsState().value
    model.projectStatuses = model.projectStatusesFlow.collectAsState().value
    model.mindMaps = model.mindMapsFlow.collectAsState().value

    // The repair runs again whenever the core snapshot, the index or the skills change.
    LaunchedEffect(model.coreSnapshot, model.index, model.skills) {
        model.repairCoreParcours()
    }

    return model
}
