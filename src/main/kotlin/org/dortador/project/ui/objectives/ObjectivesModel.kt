/*
 * Holds the Objectives screen's observable state and turns user actions into repository writes.
 * rememberObjectivesModel keeps one model per repos/core pair and, on each recomposition, copies
 * the latest objectives, categories and skills from repository flows into it. The derived getters
 * (years, counts, filtered) recompute from those lists plus the filter fields each time they are
 * read. Action methods either change UI state at once or launch repository work on the
 * composition's coroutine scope, reporting through the shared snackbar. saveObjective writes the
 * objective, reconciles milestones, adds first-step tasks, tags the skill and triggers progress
 * recalculation, in that order.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Category
import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.rememberTeddSnackbarState

/** A screen's state holder. */
interface ScreenModel

/** État observable de l'UI Objectifs. */
@Stable
class ObjectivesModel(
    internal val repos: TeddRepositories,
    internal val scope: CoroutineScope,
    val snackbar: TeddSnackbarState,
    internal val core: CoreSession? = null,
) : ScreenModel {
    /**
     * Objectives, categories and skills are reassigned by rememberObjectivesModel from observed
     * flows on each recomposition, so they mirror the repositories rather than local edits.
     */
    var objectives by mutableStateOf<List<Objective>>(emptyList())
    var categories by mutableStateOf<List<Category>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
    /**
     * Read only by filtered: "all" passes every objective, "active" keeps those whose status is
     * active, and any other value is compared with category_id.
     */
    var selectedCat by mutableStateOf("all")       // "all" | "active" | id de catégorie
    var selectedSkill by mutableStateOf<String?>(null) // filtre par compétence
    var search by mutableStateOf("")
    /**
     * Ids of expanded rows; toggleExpand assigns a new set instead of mutating, so Compose sees
     * the change.
     */
    var expanded by mutableStateOf<Set<String>>(emptySet())
    var editorState by mutableStateOf<ObjectiveEditorState>(ObjectiveEditorState.Closed)
    var confirmDeleteId by mutableStateOf<String?>(null)
    var viewMode by mutableStateOf(ViewMode.List)
    var sortMode by mutableStateOf(SortMode.Deadline)
    var categoryManagerOpen by mutableStateOf(false)
    var detailObjectiveId by mutableStateOf<String?>(null)
    /** Filtre d'année. Défaut : l'année en cours ; null = toutes les années. */
    var selectedYear by mutableStateOf<Long?>(OBJ_CURRENT_YEAR)
    /** Onglet de statut actif (onglets "Actifs / Accomplis / Tous"). */
    var selectedTab by mutableStateOf(ObjectiveTab.Active)

    /** Années disponibles pour le sélecteur (issues des objectifs chargés). */
    val years: List<Long> get() = availableYears(objectives.map { it.year })

    /** Objectifs de l'année sélectionnée (ou tous si "Toutes"). */
    val objectivesForYear: List<Objective>
        get() = if (selectedYear == null) objectives else objectives.filter { it.year == selectedYear }

    /**
     * These year-scoped counts follow selectedYear, while activeCount and doneCount below count
     * across every loaded year.
     */
    val activeCountForYear: Int get() = objectivesForYear.count { it.status == "active" }
    val doneCountForYear: Int get() = objectivesForYear.count { it.status == "done" }

    val activeCount: Int get() = objectives.count { it.status == "active" }
    val doneCount: Int get() = objectives.count { it.status == "done" }
    val avgProgress: Int
        get() {
            val a = objectives.filter { it.status == "active" }
            // Integer average over active objectives only: progress 40 and 55 give 95 / 2 = 47,
            // truncated; no active objective yields 0 instead of dividing by zero.
            return if (a.isEmpty()) 0 else a.sumOf { it.progress.toInt() } / a.size
        }

    /**
     * An objective is kept only if it passes all five checks (tab, category, text, skill, step),
     * then the list is sorted by sortMode.
     */
    val filtered: List<Objective>
        get() {
            // An empty or whitespace query passes every objective; otherwise matching is
            // case-insensitive substring search.
            val q = search.trim().lowercase()
            val list = objectivesForYear.filter { o ->
                val tabK = when (selectedTab) {
                    ObjectiveTab.Active -> o.status == "active"
                    ObjectiveTab.Done -> o.status == "done"
                    ObjectiveTab.All -> true
                }
                val catK = selectedCat == "all" ||
                    (selectedCat == "active" && o.status == "active") ||
                    o.category_id == selectedCat
                // A null description counts as empty, so only the title can match the query.
                val txtK = q.isEmpty() ||
                    o.title.lowercase().contains(q) ||
                    (o.description ?: "").lowercase().contains(q)
                // Par compétence : masque ceux d'une autre compétence.
                val skillK = selectedSkill == null || o.skill_id == selectedSkill
                // Les objectifs rattachés à une étape ne s'affichent que lorsqu'une
                // compétence est sélectionnée.
                val parcoursK = o.step_id == null || selectedSkill != null
                // With no skill selected, an objective that has a step_id is hidden even on the
                // All tab.
                tabK && catK && txtK && skillK && parcoursK
            }
            return when (sortMode) {
                // Échéances vides en dernier.
                SortMode.Deadline ->
                    list.sortedWith(compareBy(nullsLast(naturalOrder())) { it.deadline })
                // Highest progress and most recent update come first; ties keep the year-filtered
                // order because these sorts are stable.
                SortMode.Progress -> list.sortedByDescending { it.progress }
                SortMode.Recent -> list.sortedByDescending { it.updated_at }
                SortMode.Title -> list.sortedBy { it.title.lowercase() }
            }
        }

    /**
     * Returns null when category_id matches no loaded category, including before the first flow
     * emission.
     */
    fun categoryOf(obj: Objective): Category? = categories.firstOrNull { it.id == obj.category_id }
    /**
     * A null id returns null without scanning the list.
     */
    fun objective(id: String?): Objective? = id?.let { iid -> objectives.firstOrNull { it.id == iid } }

    fun toggleExpand(id: String) {
        expanded = if (expanded.contains(id)) expanded - id else expanded + id
    }

    /**
     * No id opens a blank editor; an id opens that objective for editing.
     */
    fun openEditor(id: String? = null) {
        editorState = if (id == null) ObjectiveEditorState.New else ObjectiveEditorState.Edit(id)
    }

    fun closeEditor() { editorState = ObjectiveEditorState.Closed }

    fun toggleTask(task: Task) {
        // Fire-and-forget: the visible lists refresh only through the observed flows.
        scope.launch { repos.progress.toggleTask(task) }
    }

    /** "Passer au Pomodoro" sur une tâche : ajout au pool du jour. */
    fun sendTaskToPomodoro(task: Task) {
        scope.launch {
            // Tasks whose parent_kind is "project" are sent as "project_task" sources; every other
            // task is sent as "action".
            val sourceType = if (task.parent_kind == "project") "project_task" else "action"
            val created = repos.pomodoro.addFromSource(OBJ_TODAY_ISO, sourceType, task.id)
            // A null result from addFromSource is treated as already present, and the task's pool
            // date is left unchanged.
            if (created == null) {
                snackbar.show("Déjà dans la liste Pomodoro")
            } else {
                // Reached only after a new Pomodoro entry was created.
                repos.tasks.setPomodoroPool(task.id, OBJ_TODAY_ISO)
                snackbar.show("Ajouté au Pomodoro du jour")
            }
        }
    }

    fun deleteObjective(obj: Objective) {
        // The delete is launched, while the confirmation is cleared and the snackbar shown
        // immediately, without waiting for the write.
        scope.launch { repos.objectives.softDelete(obj.id) }
        confirmDeleteId = null
        snackbar.show("Objectif supprimé")
    }


    /**
     * Must run in a coroutine; each step awaits the previous one, and blank text fields from the
     * draft are stored as null.
     */
    suspend fun saveObjective(
        initial: Objective?,
        draft: ObjectiveDraft,
        initialMilestones: List<Milestone>,
    ) {
        // 1. L'objectif
        val objId = if (initial == null) {
            // The returned id is reused for the milestones, first-step tasks and skill tag below.
            val id = repos.objectives.create(
                title = draft.title,
                categoryId = draft.categoryId,
                description = draft.description.takeIf { it.isNotBlank() },
                motivation = draft.motivation.takeIf { it.isNotBlank() },
                deadline = draft.deadline.takeIf { it.isNotBlank() },
                year = draft.year,
                status = draft.status,
                progressManual = draft.progress.toLong(),
            )
            // Recording happens only when a core session was provided.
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
                progressManual = draft.progress.toLong(),
            )
            initial.id
        }

        // 2. Les étapes ajoutées/modifiées/retirées par l'éditeur
        val keptIds = draft.milestones.mapNotNull { it.id }.toSet()
        var milestonesChanged = initialMilestones.any { it.id !in keptIds }

        initialMilestones.filter { it.id !in keptIds }
            .forEach { repos.milestones.softDelete(it.id) }

        // Each milestone's position is its index in the draft, so reordering in the editor is
        // persisted.
        draft.milestones.forEachIndexed { index, step ->
            val savedId = step.id
            if (savedId == null) {
                repos.milestones.create(
                    objectiveId = objId,
                    title = step.title,
                    deadline = step.deadline.takeIf { it.isNotBlank() },
                    progressManual = step.progress.toLong(),
                    position = index.toLong(),
                    startDate = step.start.takeIf { it.isNotBlank() },
                )
                milestonesChanged = true
            } else {
                // Updating an existing milestone does not set milestonesChanged; only deletions
                // and creations trigger the recalculation.
                repos.milestones.update(
                    milestoneId = savedId,
                    title = step.title,
                    description = null,
                    deadline = step.deadline.takeIf { it.isNotBlank() },
                    progressManual = step.progress.toLong(),
                    position = index.toLong(),
                )
                // Les dates passent par setDates (non modifiables via update)
                val start = step.start.takeIf { it.isNotBlank() }
                val existing = initialMilestones.find { it.id == step.id }
                // setDates runs only when the start differs from the stored start_date, and then
                // also writes the draft deadline.
                if (start != existing?.start_date) {
                    repos.milestones.setDates(savedId, start, step.deadline.takeIf { it.isNotBlank() })
                }
            }
        }

        // 3. Premiers pas (nouvel objectif uniquement) : les micro-tâches dans
        //    une étape initiale "Premiers pas".
        if (initial == null && draft.microTasks.isNotEmpty()) {
            // Position -1 places this step ahead of the draft milestones, which start at 0.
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
                    estimatedMinutes = step.minutes?.toLong(),
                    orderIndex = index.toLong(),
                )
            }
            // Called once, after every micro-task has been created.
            repos.progress.onTaskCreated(firstStepId)
            milestonesChanged = true
            core?.record(
                "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                CoreFacts.goalDecomposed(objId, draft.microTasks.map { it.title to it.minutes }),
            )
        }

        // 4. Compétence associée
        if (draft.skillId != initial?.skill_id) {
            // For a new objective initial is null, so any non-null skillId is tagged; on edit a
            // null skillId is passed through when the skill was removed.
            repos.skills.tagObjective(objId, draft.skillId)
        }

        // 5. Les étapes ont changé → la progression est recalculée
        if (milestonesChanged) repos.progress.onMilestoneChanged(objId)

        // 6. Achevé → l'objectif est marqué terminé
        if (draft.status == "done") repos.progress.markObjectiveDone(objId)
        // Reached only if every write above succeeded; an exception leaves the editor open and
        // shows no snackbar.
        editorState = ObjectiveEditorState.Closed
        snackbar.show(if (initial == null) "Objectif créé !" else "Objectif modifié")
    }

}

@Composable
fun rememberObjectivesModel(repos: TeddRepositories): ObjectivesModel {
    // The scope belongs to the composition, so work launched by the model is cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    val snackbar = rememberTeddSnackbarState()
    val core = LocalCoreSession.current
    // A new model, with fresh filter state, is built only when repos or core changes.
    val model = remember(repos, core) {
        ObjectivesModel(repos, scope, snackbar, core)
    }.apply {
        // collectAsState subscribes once per flow instance and hands back the latest list, which
        // is written into the model each recomposition.
        objectives = repos.objectives.observeAll().collectAsState(initial = emptyList()).value
        categories = repos.categories.observeAll().collectAsState(initial = emptyList()).value
        skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    }
    return model
}

/**
 * Rewrites every field from obj except the deadline; the year follows the deadline's first four
 * characters when they parse as a number, otherwise obj.year is kept, including when the deadline
 * is cleared.
 */
suspend fun TeddRepositories.setObjectiveDeadline(obj: Objective, deadline: String?) {
    objectives.update(
        objectiveId = obj.id,
        categoryId = obj.category_id,
        title = obj.title,
        description = obj.description,
        motivation = obj.motivation,
        deadline = deadline,
        year = deadline?.take(4)?.toLongOrNull() ?: obj.year, // Year taken from the deadline's leading digits
        status = obj.status,
        progressManual = obj.progress,
    )
}
