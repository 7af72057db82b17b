/*
 * Holds the observable state of the objectives screen and the actions that change it, backed by
 * the repositories in `repos`. Loaded lists plus the year, tab, category, skill and search filters
 * feed computed getters (`objectivesForYear`, `filtered`, the counts), which are recomputed on
 * each read, so Compose sees changes through the `mutableStateOf` fields they read. Writes run as
 * coroutines on `scope`, and the result is reported through `snackbar`. `saveObjective` creates or
 * updates the objective first, then syncs its milestones, optional first-steps tasks and skill
 * tag, then triggers the progress recalculations. Core facts are recorded only when `core` is not
 * null.
 */
package org.dortador.project.ui.objectives

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarState

/** État observable de l'UI Objectifs. */
@Stable
class ObjectivesModel(
    internal val repos: TeddRepositories,
    private val scope: CoroutineScope,
    val snackbar: TeddSnackbarState,
    internal val core: CoreSession? = null,
) {
    /**
     * Nothing in this class loads this list or the two below. Every getter and lookup reads
     * whatever was last assigned here.
     */
    var objectives by mutableStateOf<List<Objective>>(emptyList())
    var categories by mutableStateOf<List<Category>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
    var selectedCat by mutableStateOf("all")       // "all" | "active" | id de catégorie
    var selectedSkill by mutableStateOf<String?>(null) // filtre par compétence
    var search by mutableStateOf("")
    /**
     * Ids of expanded objective cards. `toggleExpand` always assigns a new set instead of mutating
     * this one, so the state change is observed.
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
     * Counts scoped to the selected year. The pair below counts across every loaded objective
     * whatever the year.
     */
    val activeCountForYear: Int get() = objectivesForYear.count { it.status == "active" }
    val doneCountForYear: Int get() = objectivesForYear.count { it.status == "done" }

    val activeCount: Int get() = objectives.count { it.status == "active" }
    val doneCount: Int get() = objectives.count { it.status == "done" }
    val avgProgress: Int
        get() {
            // Only active objectives are averaged. Done ones are ignored, and an empty list gives
            // 0 instead of dividing by zero.
            val a = objectives.filter { it.status == "active" }
            // Integer division truncates: progress values 50 and 75 give 125 / 2 = 62.
            return if (a.isEmpty()) 0 else a.sumOf { it.progress.toInt() } / a.size
        }

    /**
     * Keeps an objective only when all five checks pass, on top of the year scope, then sorts
     * according to `sortMode`.
     */
    val filtered: List<Objective>
        get() {
            // The query is trimmed and lower-cased once. A blank search therefore matches
            // everything.
            val q = search.trim().lowercase()
            val list = objectivesForYear.filter { o ->
                val tabK = when (selectedTab) {
                    ObjectiveTab.Active -> o.status == "active"
                    ObjectiveTab.Done -> o.status == "done"
                    ObjectiveTab.All -> true
                }
                // `selectedCat` is either the keyword "all", the keyword "active" (status check)
                // or a category id compared against `category_id`.
                val catK = selectedCat == "all" ||
                    (selectedCat == "active" && o.status == "active") ||
                    o.category_id == selectedCat
                // Matches the query as a substring of the title or description,
                // case-insensitively. A null description is treated as empty text.
                val txtK = q.isEmpty() ||
                    o.title.lowercase().contains(q) ||
                    (o.description ?: "").lowercase().contains(q)
                // Par compétence : masque ceux d'une autre compétence.
                val skillK = selectedSkill == null || o.skill_id == selectedSkill
                // Les objectifs rattachés à une étape ne s'affichent que lorsqu'une
                // compétence est sélectionnée.
                val parcoursK = o.step_id == null || selectedSkill != null
                // Example: with the Done tab and `selectedCat` set to "active", no objective can
                // pass, because `tabK` and `catK` require different statuses.
                tabK && catK && txtK && skillK && parcoursK
            }
            // The Kotlin sorts used here are stable, so ties keep the order of `objectives`.
            return when (sortMode) {
                // Échéances vides en dernier.
                SortMode.Deadline ->
                    list.sortedWith(compareBy(nullsLast(naturalOrder())) { it.deadline })
                // Highest progress and most recently updated come first. Titles are sorted
                // ascending, ignoring case.
                SortMode.Progress -> list.sortedByDescending { it.progress }
                SortMode.Recent -> list.sortedByDescending { it.updated_at }
                SortMode.Title -> list.sortedBy { it.title.lowercase() }
            }
        }

    /**
     * Linear lookups over the loaded lists. They return null when nothing matches, and
     * `objective(null)` is null.
     */
    fun categoryOf(obj: Objective): Category? = categories.firstOrNull { it.id == obj.category_id }
    fun objective(id: String?): Objective? = id?.let { iid -> objectives.firstOrNull { it.id == iid } }

    fun toggleExpand(id: String) {
        expanded = if (expanded.contains(id)) expanded - id else expanded + id
    }

    fun openEditor(id: String? = null) {
        // A null id opens a blank editor. Any other id edits that objective, even if it is not in
        // `objectives`.
        editorState = if (id == null) ObjectiveEditorState.New else ObjectiveEditorState.Edit(id)
    }

    fun closeEditor() { editorState = ObjectiveEditorState.Closed }

    fun toggleTask(task: Task) {
        // Fire-and-forget: any progress update comes from the repository, not from this class.
        scope.launch { repos.progress.toggleTask(task) }
    }

    /** "Passer au Pomodoro" sur une tâche : ajout au pool du jour. */
    fun sendTaskToPomodoro(task: Task) {
        scope.launch {
            // Tasks whose parent kind is "project" go in as "project_task", and every other parent
            // kind goes in as "action".
            val sourceType = if (task.parent_kind == "project") "project_task" else "action"
            val created = repos.pomodoro.addFromSource(OBJ_TODAY_ISO, sourceType, task.id)
            // A null result from `addFromSource` is taken to mean the task is already in today's
            // list. In that case the task's pool field is left untouched.
            if (created == null) {
                snackbar.show("Déjà dans la liste Pomodoro")
            } else {
                repos.tasks.setPomodoroPool(task.id, OBJ_TODAY_ISO)
                snackbar.show("Ajouté au Pomodoro du jour")
            }
        }
    }

    /**
     * The confirmation is cleared and the snackbar shown right away, before the launched soft
     * delete has finished. `objectives` is not changed here.
     */
    fun deleteObjective(obj: Objective) {
        scope.launch { repos.objectives.softDelete(obj.id) }
        confirmDeleteId = null
        snackbar.show("Objectif supprimé")
    }

    /**
     * Every blank text field in the draft is stored as null. The order matters: the objective id
     * must exist before milestones, tasks or the skill tag can reference it.
     */
    fun saveObjective(initial: Objective?, initialMilestones: List<Milestone>, draft: ObjectiveDraft) {
        scope.launch {
            val objId = if (initial == null) {
                val id = repos.objectives.create(
                    title = draft.title,
                    categoryId = draft.categoryId,
                    description = draft.description.ifBlank { null },
                    motivation = draft.motivation.ifBlank { null },
                    deadline = draft.deadline.ifBlank { null },
                    year = draft.year,
                    status = draft.status,
                    progress = draft.progress,
                )
                // Seul l'objectif nouvellement créé est enregistré dans le noyau.
                core?.record(
                    "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                    CoreFacts.goalCreated(id, draft.title),
                )
                id
            } else {
                repos.objectives.update(
                    id = initial.id,
                    categoryId = draft.categoryId,
                    title = draft.title,
                    description = draft.description.ifBlank { null },
                    motivation = draft.motivation.ifBlank { null },
                    deadline = draft.deadline.ifBlank { null },
                    year = draft.year,
                    status = draft.status,
                    progress = draft.progress,
                )
                initial.id
            }

            // ── Synchronisation des jalons ──
            // Toute suppression ou création de jalon déclenche un recalcul du %.
            val keptIds = draft.milestones.mapNotNull { it.id }.toSet()
            // An initial milestone whose id is missing from the draft has been removed by the user
            // and is soft-deleted below.
            var milestoneTreeChanged = initialMilestones.any { it.id !in keptIds } // suppression
            var milestoneCreated = false
            for (m in initialMilestones.filter { it.id !in keptIds }) {
                repos.milestones.softDelete(m.id)
            }
            // List position becomes `sortOrder`: three draft milestones get 0, 1 and 2, and
            // existing ones are updated in place with their new position.
            draft.milestones.forEachIndexed { idx, ms ->
                if (ms.id == null) {
                    repos.milestones.create(
                        objId, ms.title,
                        deadline = ms.deadline.ifBlank { null },
                        progress = ms.progress,
                        sortOrder = idx.toLong(),
                    )
                    milestoneCreated = true
                } else {
                    repos.milestones.update(ms.id, ms.title, null, ms.deadline.ifBlank { null }, ms.progress, idx.toLong())
                }
            }

            // Premiers pas : à la création seulement, une étape "Premiers pas" (sort_order
            // -1) contenant les micro-tâches.
            if (initial == null && draft.microTasks.isNotEmpty()) {
                // The step is given sort order -1, so it sorts before regular milestones starting
                // at 0. Its tasks are numbered 0, 1, 2… in draft order.
                val stepId = repos.milestones.create(objId, "Premiers pas", sortOrder = -1L)
                draft.microTasks.forEachIndexed { i, mt ->
                    repos.tasks.create(ParentKind.Milestone, mt.title, parentId = stepId, estMinutes = mt.minutes?.toLong(), sortOrder = i.toLong())
                }
                // Called once after all micro-tasks exist, so the step's progress accounts for
                // each of them.
                repos.progress.onTaskCreated(stepId)
                milestoneCreated = true
                // Les micro-tâches forment la décomposition de l'objectif.
                core?.record(
                    "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                    CoreFacts.goalDecomposed(
                        objId, draft.microTasks.map { it.title to it.minutes },
                    ),
                )
            }
            // Compétence choisie : on ne touche la jointure que si le choix a changé
            // (null = sans compétence).
            if (draft.skillId != initial?.skill_id) {
                repos.skills.tagObjective(objId, draft.skillId)
            }
            // Recalcul du % : après ajout/suppression de jalon.
            if (milestoneTreeChanged || milestoneCreated) {
                // Runs after every milestone write and after the first-steps step, so the
                // recalculation sees the final milestone set.
                repos.progress.onMilestoneChanged(objId)
            }
            // Statut "done" choisi à la main.
            if (draft.status == "done") repos.progress.markObjectiveDone(objId)
            // The editor is closed only at the end of the coroutine. If any earlier write throws,
            // the rest of the block is skipped, so the editor stays open and no snackbar is shown.
            editorState = ObjectiveEditorState.Closed
            snackbar.show(if (initial == null) "Objectif créé !" else "Objectif modifié")
        }
    }

}
