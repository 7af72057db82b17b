/*
 * Imports a structured learning plan into the database in one pass. It resolves or creates a skill
 * and makes sure an organisation container exists. It then walks the plan's steps, upserting
 * modules with their objectives, milestones and micro-tasks, or projects with three kanban
 * statuses and their action tasks. Every row id is built from the skill-id base plus plan codes,
 * so a re-run updates rows in place and restores soft-deleted ones. Milestone ids collected during
 * the walk drive progress recalculation after both transactions commit.
 */
package org.dortador.project.parcours

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.ParentKind
import org.dortador.project.db.ProgressService
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.nowMillis

/**
 * Génération depuis un parcours structuré :
 *  - une **compétence** (réutilisée par id explicite ou si une compétence de même nom existe, sinon créée) ;
 *  - une **feuille de route Markdown** (`skill_resource` texte, `format=markdown`) liée à la compétence ;
 *  - une organisation qui regroupe les projets du parcours ;
 *  - modules → objectifs → milestones → micro-tâches, et projets → tâches d'action ; les projets ont 3 statuts
 *    (à faire / en cours / terminé), livrables/critères portés par les tâches d'action.
 * Tout est idempotent (ré-import = mise à jour par ids déterministes, pas de doublons) ; les milestones
 * créées/modifiées déclenchent le recalcul de progression.
 */
class ParcoursImporter(
    private val db: TeddDatabase,
    private val progress: ProgressService? = null,
) {

    /**
     * Runs on Dispatchers.Default. When skillId is given, the name lookup is skipped and created
     * stays false whether or not that skill row exists yet.
     */
    suspend fun import(plan: ParcoursPlan, skillId: String? = null): ParcoursImportResult = withContext(Dispatchers.Default) {
        val now = nowMillis()
        // The year comes from the first four characters of TODAY_ISO and is null if they are not
        // numeric; it is only written into newly inserted objectives.
        val year = TODAY_ISO.take(4).toLongOrNull()

        // 1 — compétence : réutilisée par id explicite, sinon par nom (sans espaces de bord, insensible casse), sinon créée.
        var created = false
        // The name match trims both sides and ignores case. The generated id uses plan.slug if
        // present, else slugOf: "Guitare Électrique" becomes "sk_parcours_guitare-electrique".
        val sid = skillId ?: run {
            db.skillQueries.selectAll().executeAsList()
                .firstOrNull { it.name.trim().equals(plan.competence.trim(), ignoreCase = true) }?.id
                ?: run {
                    created = true
                    "sk_parcours_" + (plan.slug ?: slugOf(plan.competence))
                }
        }
        // Every child id is derived from this base: "sk_parcours_x" gives "parcours_x", while an
        // explicit id without the "sk_" prefix is used whole.
        val base = sid.removePrefix("sk_")
        // Ceiling division of minutes into hours with a floor of one: 90 minutes gives (90+59)/60
        // = 2, and 0 minutes gives 0, coerced to 1.
        val targetHours = ((plan.totalMinutes + 59) / 60).toLong().coerceAtLeast(1L)
        val milestoneIds = mutableListOf<String>()
        val declaration = mutableListOf<DeclaredStep>()
        // The hours reported in the result; this is replaced by the stored value when an existing
        // skill's target is kept.
        var retainedTarget = targetHours

        db.transaction {
            val existingSkill = db.skillQueries.selectByIdAnyState(sid).executeAsOneOrNull()
            if (existingSkill == null) {
                // A new skill is appended after all rows returned by selectAll, using their count
                // as its order index.
                val order = db.skillQueries.selectAll().executeAsList().size.toLong()
                db.skillQueries.insert(sid, plan.competence.trim(), "#22508A", "book", null, targetHours, null, null, 0, 0, order, now, now)
            } else {
                if (existingSkill.is_deleted == 1L) db.skillQueries.restore(now, sid)
                // The stored target is overwritten only when it is exactly 1000 and the computed
                // value differs; otherwise the stored value is kept and reported as
                // retainedTarget.
                if (existingSkill.target_hours == 1000L && targetHours != 1000L) db.skillQueries.update(
                    existingSkill.name,
                    existingSkill.color,
                    existingSkill.icon,
                    existingSkill.intention,
                    targetHours,
                    existingSkill.deadline,
                    existingSkill.tags,
                    existingSkill.pinned,
                    existingSkill.archived,
                    existingSkill.order_index,
                    now,
                    sid,
                ) else retainedTarget = existingSkill.target_hours
            }

            // organisation « Projets du parcours » — conteneur unique des projets du parcours.
            val orgId = "org_" + base
            // A live organisation is left untouched (name and order are not refreshed); a
            // soft-deleted one is only restored.
            val existingOrg = db.organizationQueries.selectByIdAnyState(orgId).executeAsOneOrNull()
            if (existingOrg == null) {
                db.organizationQueries.insert(orgId, plan.competence.trim(), "Projets du parcours", "#22508A", "grid", db.organizationQueries.selectAll().executeAsList().size.toLong(), now, now)
            } else if (existingOrg.is_deleted == 1L) {
                db.organizationQueries.restore(now, orgId)
            }

            // idx counts across modules and projects alike, so both kinds share one position
            // sequence in the step table.
            plan.steps.forEachIndexed { idx, step ->
                val stepId = "pst_" + base + "_" + step.code
                when (step) {
                    is ParcoursModulePlan -> {
                        // Module steps carry no level fields and no project link.
                        upsertStep(stepId, sid, step.code, "module", idx.toLong(), step.title, step.summary, step.minutes, null, null, null, now)
                        val leaves = mutableListOf<DeclaredLeaf>()
                        step.objectives.forEachIndexed { oi, obj ->
                            val objId = "obj_" + base + "_" + obj.code
                            upsertObjective(objId, sid, stepId, obj, year, oi.toLong(), now)
                            obj.tasks.forEachIndexed { ti, task ->
                                val msId = "ms_" + base + "_" + task.code
                                // Milestone ids use only task.code, so two tasks with the same
                                // code in different modules resolve to the same row. Each id is
                                // also queued for progress recalculation.
                                upsertMilestone(msId, objId, task, ti.toLong(), now)
                                milestoneIds += msId
                                task.micros.forEachIndexed { mi, micro ->
                                    val taskId = "t_" + base + "_" + task.code + "_" + (mi + 1)
                                    // Micro-task ids use a 1-based index, so task "T1" with three
                                    // micros yields t_base_T1_1 to t_base_T1_3. Reordering micros
                                    // in the plan therefore rewrites which row holds which title.
                                    leaves += DeclaredLeaf(taskId, micro.title, micro.minutes, micro.kind)
                                    upsertTask(taskId, ParentKind.Milestone, msId, null, micro.title, null, micro.minutes, micro.kind, null, null, mi.toLong(), now)
                                }
                            }
                        }
                        // Module declarations are flagged false and have no level.
                        declaration += DeclaredStep(step.code, step.title, false, null, leaves)
                    }

                    is ParcoursProjectPlan -> {
                        // 3 statuts kanban par projet (à faire en tête → terminé en queue).
                        val projId = "proj_" + base + "_" + step.code
                        // The project row is written before its statuses and before the step row
                        // that references it through projId.
                        upsertProject(projId, orgId, sid, step, idx.toLong(), now)
                        val todoId = ensureStatuses(projId, base, step.code, now)
                        upsertStep(stepId, sid, step.code, "projet", idx.toLong(), step.title, step.context, step.minutes, step.levelName, step.levelDesc, projId, now)
                        val leaves = mutableListOf<DeclaredLeaf>()
                        step.actions.forEachIndexed { ai, action ->
                            val taskId = "t_" + base + "_" + action.code
                            leaves += DeclaredLeaf(taskId, action.title, action.minutes, null)
                            upsertTask(taskId, ParentKind.Project, projId, todoId, action.title, null, action.minutes, null, action.deliverable, action.acceptance, ai.toLong(), now)
                        }
                        // Project declarations are flagged true and carry the level name.
                        declaration += DeclaredStep(step.code, step.title, true, step.levelName, leaves)
                    }
                }
            }
        }
        // Feuille de route Markdown liée à la compétence, dans une transaction distincte.
        db.transaction { upsertSheet(sid, base, plan, now) }
        // chaque milestone créée/modifiée déclenche le recalcul de progression.
        progress?.let { p -> milestoneIds.forEach { p.recalcMilestone(it) } }

        // The counts are read from the plan itself, not from the rows inserted or updated above.
        ParcoursImportResult(
            skillId = sid,
            skillCreated = created,
            steps = plan.steps.size,
            objectives = plan.objectiveCount,
            tasks = plan.taskCount,
            micros = plan.microCount,
            projects = plan.projects.size,
            actions = plan.actionCount,
            declaration = declaration,
            targetHours = retainedTarget,
        )
    }

    /**
     * Deterministic resource id per skill base. A soft-deleted sheet is restored, and text is
     * rewritten only when title, body or format actually differ, so an unchanged re-import does
     * not touch its timestamp.
     */
    private fun upsertSheet(skillId: String, base: String, plan: ParcoursPlan, now: Long) {
        val id = "res_parcours_" + base
        val title = ParcoursMarkdown.title(plan)
        val body = ParcoursMarkdown.render(plan)
        val existing = db.skillResourceQueries.selectByIdAnyState(id).executeAsOneOrNull()
        if (existing == null) {
            db.skillResourceQueries.insert(id, skillId, null, "text", "markdown", title, null, body, 0, now, now)
        } else {
            if (existing.is_deleted == 1L) db.skillResourceQueries.restore(now, id)
            if (existing.title != title || existing.body != body || existing.format != "markdown") {
                db.skillResourceQueries.updateText(title, body, "markdown", now, id)
            }
        }
    }

    /**
     * Plan-owned columns are overwritten on every import, including the project link, which is
     * null for modules. A soft-deleted step is restored after the update.
     */
    private fun upsertStep(id: String, skillId: String, code: String, kind: String, position: Long, title: String, summary: String?, minutes: Int, levelName: String?, levelDesc: String?, projectId: String?, now: Long) {
        val q = db.parcoursStepQueries
        val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
        if (existing == null) {
            q.insert(id, skillId, code, kind, position, title, summary, minutes.toLong(), levelName, levelDesc, projectId, now, now)
        } else {
            q.update(skillId, code, kind, position, title, summary, minutes.toLong(), levelName, levelDesc, projectId, now, id)
            if (existing.is_deleted == 1L) q.restore(now, id)
        }
    }

    /**
     * New objectives start "active" with progress 0, no category and the current year. On update,
     * only title and description come from the plan; category, motivation, deadline, year, status
     * and progress keep their stored values. The skill and step links are reapplied on both paths.
     */
    private fun upsertObjective(id: String, skillId: String, stepId: String, obj: ParcoursObjectivePlan, year: Long?, order: Long, now: Long) {
        val q = db.objectiveQueries
        val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
        val description = obj.outcome
        if (existing == null) {
            q.insert(id, null, obj.title, description, null, null, year, "active", 0, now, now)
        } else {
            q.update(existing.category_id, obj.title, description, existing.motivation, existing.deadline, existing.year, existing.status, existing.progress, now, id)
            if (existing.is_deleted == 1L) q.restore(now, id)
        }
        q.setSkillAndStep(skillId, stepId, id)
    }

    /**
     * New milestones start with progress 0. On update, only title and order follow the plan;
     * description, deadline and progress are preserved.
     */
    private fun upsertMilestone(id: String, objectiveId: String, task: ParcoursTaskPlan, order: Long, now: Long) {
        val q = db.milestoneQueries
        val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
        if (existing == null) {
            q.insert(id, objectiveId, task.title, null, null, 0, order, now, now)
        } else {
            q.update(task.title, existing.description, existing.deadline, existing.progress, order, now, id)
            if (existing.is_deleted == 1L) q.restore(now, id)
        }
    }

    /**
     * New tasks start "pending". On update, user state is kept: status, priority, effort, due
     * date, real minutes, recurrence and completion. A stored status_id wins over the given one,
     * and a null description keeps the stored text. Estimated minutes, title, parent and order
     * always follow the plan.
     */
    private fun upsertTask(id: String, parent: ParentKind, parentId: String, statusId: String?, title: String, description: String?, minutes: Int, kind: String?, deliverable: String?, acceptance: String?, order: Long, now: Long) {
        val q = db.taskQueries
        val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
        if (existing == null) {
            q.insert(id, parent.raw, parentId, statusId, title, description, "pending", null, null, null, minutes.toLong(), null, null, null, order, null, now, now)
        } else {
            q.update(
                parent.raw,
                parentId,
                existing.status_id ?: statusId,
                title,
                description ?: existing.description,
                existing.status,
                existing.priority,
                existing.effort,
                existing.due_date,
                minutes.toLong(),
                existing.real_minutes,
                existing.recurrence,
                existing.pomodoro_pool_date,
                order,
                existing.completed_at,
                now,
                id,
            )
            if (existing.is_deleted == 1L) q.restore(now, id)
        }
        // Runs on both paths, so kind, deliverable and acceptance always mirror the plan,
        // including nulls that clear earlier values.
        q.setParcoursFields(kind, deliverable, acceptance, id)
    }

    private fun upsertProject(id: String, orgId: String, skillId: String, step: ParcoursProjectPlan, order: Long, now: Long) {
        val q = db.projectQueries
        val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
        // Deliverables become bullet lines: ["A","B"] gives "• A\n• B", and an empty list stores
        // null.
        val livrables = step.deliverables.takeIf { it.isNotEmpty() }?.joinToString("\n") { "• $it" }
        if (existing == null) {
            q.insert(id, orgId, null, step.title, step.context, livrables, "#22508A", "flag", order, now, now)
        } else {
            q.update(orgId, existing.objective_id, step.title, step.context, livrables, existing.color, existing.icon, order, now, id)
            if (existing.is_deleted == 1L) q.restore(now, id)
        }
        // Links the project to the skill on both the insert and update paths.
        q.setSkill(skillId, id) // un projet ↔ une compétence
    }

    /** 3 statuts kanban standards à faire / en cours / terminé pour le projet (ids déterministes) ; renvoie l'id du statut « à faire ». */
    private fun ensureStatuses(projectId: String, base: String, code: String, now: Long): String {
        // Statuses are created with positions 0, 1 and 2, and only "done" gets the value 1 in the
        // completion flag. Existing live statuses are left as they are, so user edits to names or
        // colours survive a re-import.
        val q = db.projectStatusQueries
        listOf(
            Triple("todo", "À faire", "#6366F1"),
            Triple("doing", "En cours", "#22D3EE"),
            Triple("done", "Terminé", "#10B981"),
        ).forEachIndexed { i, (key, name, color) ->
            val id = "st_" + base + "_" + code + "_" + key
            val existing = q.selectByIdAnyState(id).executeAsOneOrNull()
            if (existing == null) q.insert(id, projectId, name, color, i.toLong(), if (key == "done") 1 else 0, now, now) else if (existing.is_deleted == 1L) q.restore(now, id)
        }
        return "st_" + base + "_" + code + "_todo"
    }

    companion object {
        /**
         * Input is lowercased first, so 'É' becomes 'é' and then 'e'. Runs of anything outside a-z
         * and 0-9 collapse to one hyphen, edge hyphens are trimmed and the result is cut to 48
         * characters: "Ça marche !" becomes "ca-marche".
         */
        fun slugOf(name: String): String {
            val s = name.lowercase().map {
                when (it) {
                    'à', 'á', 'â', 'ä' -> 'a'; 'é', 'è', 'ê', 'ë' -> 'e'; 'ï', 'î', 'í' -> 'i'
                    'ô', 'ö', 'ó' -> 'o'; 'ù', 'û', 'ü', 'ú' -> 'u'; 'ç' -> 'c'; 'ñ' -> 'n'; else -> it
                }
            }.joinToString("").replace(Regex("[^a-z0-9]+"), "-").trim('-').take(48)
            // Names with no Latin letters or digits, such as "!!!", slug to empty and fall back to
            // "parcours".
            return s.ifEmpty { "parcours" }
        }
    }
}
