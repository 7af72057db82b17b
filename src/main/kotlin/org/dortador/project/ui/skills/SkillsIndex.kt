/*
 * Builds an in-memory index of skills from flat lists of tasks, milestones, objectives, projects,
 * parcours steps and statuses, without querying anything itself. build first groups tasks by
 * parent and milestones by objective, each sorted by order_index. It then walks each skill's steps
 * to gather the step's leaf tasks and count its progress. A second pass maps each leaf task id to
 * its step's skill_id. EMPTY is an index whose maps and set are all empty.
 */
package org.dortador.project.ui.skills

import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Parcours_step
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Task

/**
 * Agrégations pures du graphe — aucune requête ici.
 * Permet de :
 *  - calculer la progression réelle d'un Skill (tâche Étape → feuilles),
 *  - répertorier les projets/objectifs d'un Skill,
 *  - trouver, pour une tâche-feuille, le Skill de l'étape qui la contient.
 */
class SkillsIndex(
    val tasksById: Map<String, Task>,
    val objectivesById: Map<String, Objective>,
    val projectsById: Map<String, Project>,
    val tasksByParent: Map<String, List<Task>>,
    val milestonesByObjective: Map<String, List<Milestone>>,
    /** skill_id du parcours -> étapes enrichies, ordonnées. */
    val parcoursBySkill: Map<String, List<ParcoursStepStats>>,
    /** id d'une tâche-feuille -> skill_id de l'étape qui la contient. */
    val leafSkill: Map<String, String>,
    val terminalStatusIds: Set<String>,
) {
    companion object {
        val EMPTY = SkillsIndex(
            emptyMap(), emptyMap(), emptyMap(), emptyMap(),
            emptyMap(), emptyMap(), emptyMap(), emptySet(),
        )

        fun build(
            tasks: List<Task>,
            milestones: List<Milestone>,
            objectives: List<Objective>,
            projects: List<Project>,
            steps: List<Parcours_step>,
            statuses: List<ProjectStatus>,
        ): SkillsIndex {
            // Only statuses whose is_terminal is exactly 1 count as terminal.
            val terminal = statuses.filter { it.is_terminal == 1L }.map { it.id }.toHashSet()
            // Tasks with a null parent_id are grouped under the key "", so they stay reachable in
            // the map.
            val tasksByParent = tasks.groupBy { it.parent_id ?: "" }
                .mapValues { (_, ts) -> ts.sortedBy { it.order_index } }
            val msByObj = milestones.groupBy { it.objective_id }
                .mapValues { (_, ms) -> ms.sortedBy { it.order_index } }
            // Objectives without a step_id are dropped. Those for each step are kept in created_at
            // order.
            val objByStep = objectives.filter { it.step_id != null }
                .groupBy { it.step_id!! }
                .mapValues { (_, os) -> os.sortedBy { it.created_at } }

            // Steps are sorted by position, so each skill's list follows the parcours order.
            val parcours = steps.groupBy { it.skill_id }.mapValues { (_, own) ->
                own.sortedBy { it.position }.map { step ->
                    val objs = objByStep[step.id] ?: emptyList()
                    // A "projet" step's leaves are its project's direct children with parent_kind
                    // "project"; a null project_id gives no leaves. Other steps take milestone
                    // children, walking objective, then milestone, then task order.
                    val leaves: List<Task> = if (step.kind == "projet") {
                        ((step.project_id?.let { tasksByParent[it] }) ?: emptyList())
                            .filter { it.parent_kind == "project" }
                    } else {
                        objs.flatMap { o ->
                            (msByObj[o.id] ?: emptyList()).flatMap { m ->
                                (tasksByParent[m.id] ?: emptyList())
                                    .filter { it.parent_kind == "milestone" }
                            }
                        }
                    }
                    // Either condition is enough: a "done" status, or a status_id that is in the
                    // terminal set.
                    val isDone = { t: Task -> t.status == "done" || t.status_id in terminal }
                    // Example: leaves A (30 min, done), B (no estimate, done), C (20 min, open)
                    // give doneMinutes 30, doneCount 2, totalCount 3 and nextTask C, because a
                    // missing estimate counts as 0.
                    ParcoursStepStats(
                        step = step,
                        objectives = objs,
                        doneMinutes = leaves.filter(isDone)
                            .sumOf { (it.estimated_minutes ?: 0L).toInt() },
                        doneCount = leaves.count(isDone),
                        totalCount = leaves.size,
                        nextTask = leaves.firstOrNull { !isDone(it) },
                        leaves = leaves,
                    )
                }
            }

            // This uses the same leaf rules as the pass above. If a task is a leaf of more than
            // one step, the step that comes later in the input list wins, since its put
            // overwrites.
            val leafSkill = HashMap<String, String>()
            for (step in steps) {
                if (step.kind == "projet") {
                    ((step.project_id?.let { tasksByParent[it] }) ?: emptyList())
                        .filter { it.parent_kind == "project" }
                        .forEach { leafSkill[it.id] = step.skill_id }
                } else {
                    for (o in objByStep[step.id] ?: emptyList()) {
                        for (m in msByObj[o.id] ?: emptyList()) {
                            (tasksByParent[m.id] ?: emptyList())
                                .filter { it.parent_kind == "milestone" }
                                .forEach { leafSkill[it.id] = step.skill_id }
                        }
                    }
                }
            }

            // associateBy keeps the last element when ids repeat.
            return SkillsIndex(
                tasksById = tasks.associateBy { it.id },
                objectivesById = objectives.associateBy { it.id },
                projectsById = projects.associateBy { it.id },
                tasksByParent = tasksByParent,
                milestonesByObjective = msByObj,
                parcoursBySkill = parcours,
                leafSkill = leafSkill,
                terminalStatusIds = terminal,
            )
        }
    }
}
