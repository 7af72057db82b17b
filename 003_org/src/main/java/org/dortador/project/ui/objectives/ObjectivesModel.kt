package org.dortador.project.ui.objectives

import com.valriza.db.Milestone
import com.valriza.db.Objective
import org.dortador.project.core.CoreFacts
import org.dortador.project.db.ParentKind

class ObjectivesModel : ScreenModel {

    suspend fun saveObjective(
        initial: Objective?,
        draft: ObjectiveDraft,
        initialMilestones: List<Milestone>,
    ) {
        // 1. L'objectif
        val objId = if (initial == null) {
            // Blank text fields are stored as null rather than as empty strings.
            val id = repos.objectives.create(
                title = draft.title,
                categoryId = draft.categoryId,
                description = draft.description.takeIf { it.isNotBlank() },
                motivation = draft.motivation.takeIf { it.isNotBlank() },
                deadline = draft.deadline.takeIf { it.isNotBlank() },
                year = draft.year,
                status = draft.status,
                progressManual = draft.progress,
            )
            // When core is null, the event is simply not recorded.
            core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.goalCreated(id, draft.title))
            id
        } else {
            repos.objectives.update(
                objectiveId = initial.id,
                categoryId = draft.categoryId,
                title = draft.title,
                description = draft.description.takeIf { it.isNotBlank() },
                motivation = draft.motivation.takeIf { it.isNotBlank() },
                deadline = draft.deadline.takeIf { it.isNotBlank() },
                year = draft.year,
                status = draft.status,
                progressManual = draft.progress,
            )
            initial.id
        }

        // 2. Les étapes ajoutées/modifiées/retirées par l'éditeur
        val keptIds = draft.milestones.mapNotNull { it.id }.toSet()
        // Removing any saved step counts as a change, even if nothing is added.
        var milestonesChanged = initialMilestones.any { it.id !in keptIds }

        initialMilestones.filter { it.id !in keptIds }
            .forEach { repos.milestones.softDelete(it.id) }

        // Position is the step's index in the draft, so the editor's order is what gets saved: the
        // third step gets position 2.
        draft.milestones.forEachIndexed { index, step ->
            val savedId = step.id
            if (savedId == null) {
                repos.milestones.create(
                    objectiveId = objId,
                    title = step.title,
                    deadline = step.deadline.takeIf { it.isNotBlank() },
                    progressManual = step.progress,
                    position = index.toLong(),
                    startDate = step.start.takeIf { it.isNotBlank() },
                )
                milestonesChanged = true
            } else {
                repos.milestones.update(
                    milestoneId = savedId,
                    title = step.title,
                    description = null,
                    deadline = step.deadline.takeIf { it.isNotBlank() },
                    progressManual = step.progress,
                    position = index.toLong(),
                )
                // Les dates passent par setDates (non modifiables via update)
                val start = step.start.takeIf { it.isNotBlank() }
                val existing = initialMilestones.find { it.id == step.id }
                // Only a changed start date triggers setDates, comparing against the stored
                // start_date; a blank start is sent as null, so clearing it also counts as a
                // change.
                if (start != existing?.start_date) {
                    repos.milestones.setDates(savedId, start, step.deadline.takeIf { it.isNotBlank() })
                }
            }
        }

        // 3. Premiers pas (nouvel objectif uniquement) : les micro-tâches dans
        //    une étape initiale "Premiers pas".
        if (initial == null && draft.microTasks.isNotEmpty()) {
            // Position -1 places this step before every editor step, which start at 0.
            val firstStepId = repos.milestones.create(
                objectiveId = objId,
                title = "Premiers pas",
                position = -1L,
            )
            draft.microTasks.forEachIndexed { index, step ->
                repos.tasks.create(
                    parentKind = ParentKind.Milestone,
                    title = step.title,
                    parentId = firstStepId,
                    estimateMinutes = step.minutes?.toLong(),
                    position = index.toLong(),
                )
            }
            // Progress is notified once, after all micro-tasks exist, not once per task.
            repos.progress.onTaskCreated(firstStepId)
            milestonesChanged = true
            core?.record(
                "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                CoreFacts.goalDecomposed(objId, draft.microTasks.map { it.title to it.minutes }),
            )
        }

        // 4. Compétence associée
        if (draft.skillId != initial?.skill_id) {
            repos.skills.tagObjective(objId, draft.skillId)
        }

        // 5. Les étapes ont changé → la progression est recalculée
        if (milestonesChanged) repos.progress.onMilestoneChanged(objId)

        // 6. Achevé → l'objectif est marqué terminé
        if (draft.status == "done") repos.progress.markObjectiveDone(objId)
        // Runs only after every write succeeds. If one throws, the editor stays open and no
        // snackbar is shown.
        setEditorState(ObjectiveEditorState.Closed)
        snackbar.show(if (initial == null) "Objectif créé !" else "Objectif modifié")
    }

}
