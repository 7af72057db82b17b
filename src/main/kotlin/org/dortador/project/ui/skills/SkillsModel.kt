package org.dortador.project.ui.skills

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import com.valriza.db.Focus_session
import com.valriza.db.Milestone
import com.valriza.db.Mind_map
import com.valriza.db.Objective
import com.valriza.db.Parcours_step
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreParcours
import org.dortador.project.core.CoreSession
import org.dortador.project.core.CoreSnapshot
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.repo.SkillResourceRepository
import org.dortador.project.parcours.ParcoursFile
import org.dortador.project.parcours.ParcoursImportResult
import org.dortador.project.parcours.ParcoursParse
import org.dortador.project.parcours.ParcoursPlan
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import java.util.Locale
import org.dortador.project.core.CoreIds
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.ui.rememberScreenModel
import org.dortador.project.ui.nav.NavIntent

/**
 * State and flows of the Skills screen.
 */
class SkillsModel(
    internal val repos: TeddRepositories,
    private val scope: CoroutineScope,
    /** The core session, if any. */
    internal val core: CoreSession? = null,
) {
    val repositories: TeddRepositories get() = repos

    /** Skill-scoped resources. */
    val resourceRepo: SkillResourceRepository get() = repos.skillResources

    /** Id of the skill whose assistant panel is open. */
    var assistantFor: String? by mutableStateOf(null)

    /**
     * The upstream keeps running 5 seconds after the last collector leaves. Until the first
     * emission the value is an empty list.
     */
    private fun <T> hot(flow: Flow<List<T>>): StateFlow<List<T>> =
        flow.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Every skill. */
    internal val skillsFlow: StateFlow<List<Skill>> = hot(repos.skills.observeAll())

    /** Toutes les sessions. */
    internal val sessionsFlow: StateFlow<List<Focus_session>> = hot(repos.focusSessions.observeAll())

    internal val objectivesFlow: StateFlow<List<Objective>> = hot(repos.objectives.observeAll())
    internal val projectsFlow: StateFlow<List<Project>> = hot(repos.projects.observeAll())
    internal val tasksFlow: StateFlow<List<Task>> = hot(repos.tasks.observeAll())
    internal val milestonesFlow: StateFlow<List<Milestone>> = hot(repos.milestones.observeAll())
    internal val stepsFlow: StateFlow<List<Parcours_step>> = hot(repos.parcours.observeAll())
    internal val projectStatusesFlow: StateFlow<List<ProjectStatus>> = hot(repos.projectStatus.observeAll())
    internal val mindMapsFlow: StateFlow<List<Mind_map>> = hot(repos.mindMaps.observeAll())
    /**
     * Reads the mindMaps state, not mindMapsFlow, so it stays empty until that state is filled.
     */
    fun mindMapsOf(skillId: String): List<Mind_map> = mindMaps.filter { it.skill_id == skillId }

    /** The skill awaiting conversion into a mind map, and the element counts of that conversion. */
    var convertingSkill: Skill? by mutableStateOf(null)
    var convertPreview: Map<String, Int> by mutableStateOf(emptyMap())

    /** Opens the skill's mind map, or previews its conversion when it has none. */
    fun openOrConvertMindMap(skill: Skill, onOpen: (String) -> Unit) {
        // Only the first mind map of the skill is opened.
        val existing = mindMapsOf(skill.id).firstOrNull()
        if (existing != null) {
            onOpen(existing.id)
            return
        }
        // The preview counts are set before the skill, so the skill is set only once its counts
        // are ready.
        scope.launch {
            convertPreview = repos.mindMaps.previewFromSkill(skill.id)
            convertingSkill = skill
        }
    }

    fun updateMindMap(skill: Skill, onOpen: (String, Int) -> Unit) {
        // Does nothing for a skill with no mind map.
        val existing = mindMapsOf(skill.id).firstOrNull() ?: return
        scope.launch {
            val added = repos.mindMaps.refreshFromSkill(existing.id)
            // withFrameNanos needs a frame clock in the scope's context; the callback runs on the
            // next frame.
            withFrameNanos { onOpen(existing.id, added) }
        }
    }

    fun convertMindMap(skill: Skill, onOpen: (String) -> Unit) {
        // Cleared before the coroutine starts, so the preview closes before the two frames pass.
        convertingSkill = null
        scope.launch {
            // Let two frames pass before the conversion.
            repeat(2) { withFrameNanos { } }
            // When no mind map is produced, onOpen is never called.
            val id = repos.mindMaps.fromSkill(skill.id) ?: return@launch
            withFrameNanos { onOpen(id) }
        }
    }

    /**
     * Ce que le cœur sait des compétences ; null sans instantané.
     */
    var coreSnapshot: CoreSnapshot? by mutableStateOf(null)

    var skills by mutableStateOf<List<Skill>>(emptyList())
    var sessions by mutableStateOf<List<Focus_session>>(emptyList())
    var objectives by mutableStateOf<List<Objective>>(emptyList())
    var projects by mutableStateOf<List<Project>>(emptyList())
    var tasks by mutableStateOf<List<Task>>(emptyList())
    var milestones by mutableStateOf<List<Milestone>>(emptyList())
    var steps by mutableStateOf<List<Parcours_step>>(emptyList())
    var projectStatuses by mutableStateOf<List<ProjectStatus>>(emptyList())
    var mindMaps by mutableStateOf<List<Mind_map>>(emptyList())

    /**
     * Screen state kept in the model rather than in the composable.
     */
    var selectedId by mutableStateOf<String?>(null)
    var detailSearch by mutableStateOf("")

    /** What the user has typed to find a skill. */
    var search by mutableStateOf("")

    /** Whether archived skills are shown. */
    var showArchived by mutableStateOf(false)
    var tagFilter by mutableStateOf<String?>(null)
    var overview by mutableStateOf(false)

    /** The skill being edited, and whether the create dialog is open. */
    var editing by mutableStateOf<Skill?>(null)
    var creating by mutableStateOf(false)

    /**
     * Recomputed whenever any state read by computeStats changes, including coreSnapshot.
     */
    val stats by derivedStateOf { computeStats() }

    /**
     * Rebuilt when any of the six lists changes.
     */
    val index by derivedStateOf { SkillsIndex.build(tasks, milestones, objectives, projects, steps, projectStatuses) }

    internal fun computeStats(): List<SkillStats> {
        val tasksById = index.tasksById
        val objById = index.objectivesById
        val projById = index.projectsById

        val live = sessions.filter { it.is_deleted == 0L }
        // The session's own skill_id wins, then the skill of the task's objective, then that of
        // the task's project. When none resolves, the key is null; no skill has that id, so those
        // minutes only appear in unclassifiedMinutes.
        val bySkill = live.groupBy { s ->
            s.skill_id
                // a session on a task inherits the skill of the objective it belongs to
                ?: objectiveOf(s.task_id)?.skill_id
                // — or of the project that owns it
                ?: projectSkillOf(s.task_id)
        }
        val objectivesBySkill = objectives.groupBy { it.skill_id }
        val projectsBySkill = projects.groupBy { it.skill_id }
        // A task with at least one live session is counted through sessions or the core, never
        // also through its estimate, so its minutes are not added twice.
        val measured = live.mapNotNull { it.task_id }.toHashSet()

        // Sorted by minutes, most first.
        return skills.map { s ->
            val all = bySkill[s.id].orEmpty()
            val core = coreSnapshot
            val known = core?.competenceOf(s.id)
            // Integer division truncates: 3599 seconds give 59 minutes.
            val fromCore = known?.let { (it.secondes / 60L).toInt() }
            // Les tâches cochées s'ajoutent aux deux chemins, avec ou sans le cœur.
            val linked = (objectivesBySkill[s.id].orEmpty())
                .flatMap { o -> index.milestonesByObjective[o.id].orEmpty() }
                .flatMap { ms -> index.tasksByParent[ms.id].orEmpty() } +
                (projectsBySkill[s.id].orEmpty())
                    .flatMap { p -> index.tasksByParent[p.id].orEmpty().filter { it.parent_kind == "project" } }
            // True only when the core has both a progression and a declared parcours for this
            // skill.
            val parcoursConnu = fromCore != null && core?.parcoursOf(s.id) != null
            val doneUncounted = linked.filter {
                isDone(it) && it.id !in measured &&
                    // a leaf the parcours declares is weighted by the parcours, not its
                    // estimate; the rest (undeclared titles) keep counting their minutes.
                    !(parcoursConnu && index.leafSkill.containsKey(it.id))
            }
            // A task with no estimate adds 0: done tasks estimated at 30 and null add 30.
            val doneMin = doneUncounted.sumOf { (it.estimated_minutes ?: 0L).toInt() }
            // Example: core progression of 120 min plus 30 done-but-unmeasured minutes gives 150.
            // Without the core, sessions of 45 and 20 min plus the same 30 give 95.
            val minutes = (fromCore ?: all.sumOf { it.focus_minutes.toInt() }) + doneMin
            SkillStats(
                skill = s,
                minutes = minutes,
                sessions = all,
                fromCore = fromCore != null,
                corePalier = known?.palier,
                corePalierSuivant = known?.palierSuivant,
                coreHeuresAvantSuivant = known?.heuresAvantSuivant,
                objectives = objectivesBySkill[s.id].orEmpty(),
                projects = projectsBySkill[s.id].orEmpty(),
            )
        }.sortedByDescending { it.minutes }
    }

    /** milestone id → its objective id. */
    val milestoneObjective by derivedStateOf { milestones.associate { it.id to it.objective_id } }

    /**
     * The sort is stable: pinned skills come first, each group keeping the order by minutes.
     */
    val visible get() = matching.filter { it.skill.archived == 0L }.sortedByDescending { it.skill.pinned }
    val archived get() = matching.filter { it.skill.archived != 0L }

    private val matching: List<SkillStats>
        get() {
            // Case-insensitive substring match on name, intention and the raw tags text. A blank
            // query matches every skill.
            val q = search.trim().lowercase()
            val tag = tagFilter
            return stats.filter { s ->
                val texte = q.isEmpty() ||
                    s.skill.name.lowercase().contains(q) ||
                    s.skill.intention.orEmpty().lowercase().contains(q) ||
                    s.skill.tags.orEmpty().lowercase().contains(q)
                // The tag filter needs an exact match with one of the parsed tags.
                val etiquette = tag == null || tag in tagsOf(s.skill)
                texte && etiquette
            }
        }

    /**
     * Most frequent first, ties by name: a×2, b×3, c×2 give b, a, c.
     */
    val allTags: List<String>
        get() = stats.flatMap { tagsOf(it.skill) }
            .groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }

    fun tagsOf(skill: Skill): List<String> = parseTags(skill.tags)

    /**
     * The family of a skill = the first of its tags, or "autres" when it has none.
     */
    fun familyOf(skill: Skill): String = tagsOf(skill).firstOrNull() ?: "autres"

    /** Skills grouped by family, alphabetically, with "autres" last. */
    fun byFamily(list: List<SkillStats>): List<Pair<String, List<SkillStats>>> =
        list.groupBy { familyOf(it.skill) }.entries
            .sortedWith(
                compareBy<Map.Entry<String, List<SkillStats>>> { it.key == "autres" }
                    .thenBy { it.key },
            )
            .map { it.key to it.value }

    /** Families stay the same whatever filter is active. */
    val allFamilies: List<String>
        get() = stats.map { familyOf(it.skill) }.filter { it != "autres" }.distinct().sorted()

    /** How many skills carry [tag]. */
    fun tagCount(tag: String): Int = stats.count { tag in tagsOf(it.skill) }

    /**
     * Counts ignore search and tag filter.
     */
    val inPlayCount get() = stats.count { it.skill.archived == 0L }
    val archivedCount get() = stats.count { it.skill.archived != 0L }

    /** The skill shown — the selection if any, otherwise the first of the list. */
    val selected get() = (visible + archived).find { it.skill.id == selectedId } ?: visible.firstOrNull()

    fun togglePinned(skill: Skill) {
        // Sends the opposite of the current flag: unpinned (0) becomes pinned.
        scope.launch { repos.skills.setPinned(skill.id, skill.pinned == 0L) }
    }

    fun toggleArchived(skill: Skill) {
        scope.launch {
            // Every field is rewritten from the given skill; only archived is flipped.
            repos.skills.update(
                id = skill.id, name = skill.name, color = skill.color, icon = skill.icon,
                intention = skill.intention, targetHours = skill.target_hours,
                tags = skill.tags, pinned = skill.pinned != 0L, archived = skill.archived == 0L,
                orderIndex = skill.order_index, deadline = skill.deadline,
            )
        }
    }

    /**
     * Live sessions not attached to any listed skill, including those whose resolved skill is not
     * in skills.
     */
    val unclassifiedMinutes: Int
        get() {
            val classees = stats.flatMap { it.sessions }.map { it.id }.toHashSet()
            return sessions.filter { it.is_deleted == 0L && it.id !in classees }
                .sumOf { it.focus_minutes.toInt() }
        }

    fun save(
        existing: Skill?,
        name: String,
        intention: String,
        color: String,
        icon: String,
        targetHours: Long,
        tags: String?,
        deadline: String?,
    ) {
        scope.launch {
            saveSkill(this@SkillsModel, existing, name, color, icon, intention, targetHours, tags, deadline)
        }
        // The dialog closes at once, without waiting for the save to finish.
        creating = false; editing = null
    }



    /** Le dialogue « phrase en langue pour corriger » est ouvert pour cette compétence. */
    var languageFor: Skill? by mutableStateOf(null)

    /** La dernière phrase enregistrée en session de langue. */
    var lastAttempt: String? by mutableStateOf(null)



    /**
     * Enregistre une tentative d'expression dans une langue auprès du cœur.
     */
    fun recordLanguageAttempt(language: String, attempt: String, intention: String) {
        // A blank attempt is ignored entirely. Without a core the attempt is not recorded, yet the
        // dialog still closes and lastAttempt is still set.
        if (attempt.isBlank()) return
        core?.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.languageAttempt(language.trim(), attempt.trim(), intention.trim()))

        lastAttempt = attempt.trim(); languageFor = null
    }



    // ── Parcours import ──────────────────────────────────────────
    /** The parcours read from the clipboard, awaiting the user's confirmation.  */
    var pendingImport by mutableStateOf<ParcoursPlan?>(null)

    /** Parse errors for the last paste (empty when it fit). */
    var importErrors by mutableStateOf<List<String>>(emptyList())

    /** True while the import writes. */
    var importing by mutableStateOf(false)

    /** Last successful import. */
    var lastImport by mutableStateOf<ParcoursImportResult?>(null)

    /** The paste dialog is open. */
    var pasteOpen by mutableStateOf(false)



    /** Step ids whose leaves are expanded. */
    var openSteps by mutableStateOf<Set<String>>(emptySet())

    /** Parse the clipboard text into a [pendingImport] or [importErrors]. */
    fun readParcours(text: String) = when (val p = ParcoursFile.parse(text)) {
        is ParcoursParse.Ok -> {
            // A successful parse clears the previous errors; a failed one drops the previous plan.
            pendingImport = p.plan
            importErrors = emptyList()
        }
        is ParcoursParse.Failed -> {
            pendingImport = null
            importErrors = p.errors
        }
    }

    /** Write the pending plan into [intoSkillId], or into a new skill when it is null. */
    fun confirmImport(intoSkillId: String?) {
        // With no pending plan nothing happens and importing stays false.
        val plan = pendingImport ?: return
        importing = true
        scope.launch {
            // importing is reset even when the import or the recording throws. In that case
            // pendingImport and lastImport are left unchanged.
            try {
                val result = repos.parcoursImporter.import(plan, intoSkillId)
                // dans le grand livre : la compétence naît (si elle le doit encore),
                // son horizon se pose, le parcours se déclare
                core?.recordAll(
                    "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                    buildList {
                        // Facts are recorded in order: creation, only when this import created the
                        // skill, then target, then parcours.
                        if (result.skillCreated) {
                            add(CoreFacts.competenceCreated(result.skillId, plan.competence, "Parcours"))
                        }
                        add(CoreFacts.competenceTargetSet(result.skillId, result.targetHours))
                        add(
                            CoreFacts.parcoursDeclared(
                                result.skillId,
                                plan.competence,
                                result.declaration.map { s ->
                                    CoreFacts.ParcoursStepFact(
                                        s.code,
                                        s.title,
                                        s.isProject,
                                        s.level,
                                        s.leaves.map { l ->
                                            CoreFacts.ParcoursLeafFact(
                                                l.id,
                                                l.title,
                                                l.minutes,
                                                l.kind,
                                            )
                                        },
                                    )
                                },
                            ),
                        )
                    },
                )
                // Reached only after both the import and the recording succeed.
                lastImport = result
                selectedId = result.skillId
                overview = false  // land on the skill
                pendingImport = null
            } finally {
                importing = false
            }
        }
    }

    fun cancelImport() { pendingImport = null; importErrors = emptyList() }

    /** Skills whose parcours were already redeclared this session. */
    private val redeclared = HashSet<String>()

    /** "skillId:targetHours" keys already declared this session. */
    private val declaredTargets = HashSet<String>()

    /**
     * Remet en conformité auprès du cœur les cibles horaires et les parcours présents en base
     * mais absents ou en retard dans le grand livre.
     */
    fun repairCoreParcours() {
        // Needs both a core session and a snapshot; without either nothing is recorded.
        val core = core ?: return
        val snap = coreSnapshot ?: return
        // Ré-inscrit, une fois par session, les cibles que le cœur ne porte pas telles quelles.
        val targetFacts = skills.mapNotNull { skill ->
            val known = snap.competenceOf(skill.id)
            // The key includes the hours, so a changed target is declared again, once per new
            // value.
            val key = "${skill.id}:${skill.target_hours}"
            // An unknown competence has no heuresCible, so its target is declared too.
            if (known?.heuresCible != skill.target_hours && key !in declaredTargets) {
                declaredTargets.add(key)
                CoreFacts.competenceTargetSet(skill.id, skill.target_hours)
            } else null
        }
        if (targetFacts.isNotEmpty()) {
            core.recordAll("1ebb51ce-dca7-49b5-b657-401e32ca348d", targetFacts)
        }

        index.parcoursBySkill.forEach { (skillId, steps) ->
            if (skillId in redeclared) return@forEach
            val skill = skills.find { it.id == skillId } ?: return@forEach
            val known = snap.parcoursOf(skillId)
            // Par compétence :
            //   • absent du cœur → on déclare le parcours entier ;
            //   • connu → on ne rejoue que les étapes en retard.
            val facts = if (known == null) {
                missingParcoursFacts(skill, steps, snap.competenceOf(skillId)?.nom, ::isDone)
            } else {
                overdueParcoursFacts(skill, steps, known, ::isDone)
            }
            if (facts.isNotEmpty()) {
                // A skill is marked only when facts were recorded, so one with nothing to replay
                // is checked again on the next call.
                redeclared.add(skillId)
                core.recordAll("1ebb51ce-dca7-49b5-b657-401e32ca348d", facts)
            }
        }
    }

    /**
     * A new set is assigned each time, so the state change is observed.
     */
    fun toggleStep(id: String) { openSteps = if (id in openSteps) openSteps - id else openSteps + id }

    /** Objectives whose milestones are expanded. */
    var openObjectives by mutableStateOf<Set<String>>(emptySet())

    fun toggleObjective(id: String) {
        openObjectives = if (id in openObjectives) openObjectives - id else openObjectives + id
    }

    /**
     * The key of what is being revealed: set by [reveal], reset by [clearReveal].
     */
    var revealed: String? by mutableStateOf(null)
        private set

    /**
     * Bumped on each reveal, so the same target can be revealed again.
     */
    var revealTick: Int by mutableStateOf(0)
        private set

    /**
     * Point at a [SkillTarget]: open its step and its objective, then mark it revealed.
     * A null target reveals the top.
     */
    fun reveal(target: SkillTarget?) {
        if (target == null) {
            // The tick changes even when the key stays the same, so revealing "top" twice still
            // triggers again.
            revealed = "top"; revealTick++
            return
        }
        // Only opens; a step or objective the user already expanded stays as it is.
        target.stepId?.let { if (it !in openSteps) openSteps = openSteps + it }
        target.objectiveId?.let { if (it !in openObjectives) openObjectives = openObjectives + it }
        revealed = target.key; revealTick++
    }

    /**
     * Clears only when the key is still the current one, so a late clear from an earlier reveal
     * does not wipe a newer one.
     */
    fun clearReveal(key: String) { if (revealed == key) revealed = null }
    // ── Completion ──

    fun isDone(task: Task): Boolean =
        task.status == "done" || task.status_id in index.terminalStatusIds

    fun toggleTask(task: Task) {
        // The status is read before launching, so applyToggleTask receives the state as it was
        // when the user toggled.
        val finished = isDone(task)
        scope.launch {
            applyToggleTask(this@SkillsModel, task, finished)
        }
    }

    /** Done actions / total actions of a project. */
    fun projectProgress(projectId: String): Pair<Int, Int> {
        // Only direct project actions count; tasks under its milestones do not.
        val actions = tasksOf(projectId).filter { it.parent_kind == "project" }
        return actions.count { isDone(it) } to actions.size
    }

    /** Le parcours tel que le cœur le porte — null sans instantané, et tant qu'aucun n'est déclaré. */
    fun coreParcoursOf(skillId: String): CoreParcours? =
        coreSnapshot?.parcoursOf(skillId)

    fun parcoursOf(skillId: String): List<ParcoursStepStats> = index.parcoursBySkill[skillId]
        .orEmpty()

    fun milestonesOf(objectiveId: String): List<Milestone> = index.milestonesByObjective[objectiveId]
        .orEmpty()

    fun tasksOf(parentId: String): List<Task> = index.tasksByParent[parentId].orEmpty()



    /**
     * Supprime la compétence en douceur (corbeille).
     */
    fun delete(skill: Skill) {
        scope.launch { repos.skills.softDelete(skill.id) }
        // The if governs only the first assignment: editing is cleared whatever the selection.
        if (selectedId == skill.id) selectedId = null; editing = null
    }

    /**
     * Taggue un objectif à la compétence [skillId] (ou à aucune, si null).
     */
    fun toggleObjective(objectiveId: String, skillId: String?) {
        scope.launch { repos.skills.tagObjective(objectiveId, skillId) }
    }

    /**
     * Only tasks whose parent_kind is "project" resolve to a skill here.
     */
    private fun projectSkillOf(taskId: String?): String? {
        if (taskId == null) return null
        val task = index.tasksById[taskId] ?: return null
        if (task.parent_kind != "project") return null
        return task.parent_id?.let { index.projectsById[it] }?.skill_id
    }

    /**
     * A milestone parent resolves through its objective. Any other kind looks parent_id up as an
     * objective id; no match gives null, and the caller then tries the project.
     */
    private fun objectiveOf(taskId: String?): Objective? {
        if (taskId == null) return null
        val t = index.tasksById[taskId] ?: return null
        val pid = t.parent_id ?: return null
        return when (t.parent_kind) {
            "milestone" -> milestoneObjective[pid]?.let { index.objectivesById[it] }
            else -> index.objectivesById[pid]
        }
    }

}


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
    val model = rememberScreenModel(repos, listOfNotNull(core), "skills") { s -> SkillsModel(repos, s, core) }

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
