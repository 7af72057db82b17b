package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Focus_session
import com.valriza.db.Pomodoro_item
import com.valriza.db.Pomodoro_session
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreFacts
import org.dortador.project.core.CoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.getDeviceLabel
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO
import org.dortador.project.ui.pomodoro.PomPriority
import org.dortador.project.ui.pomodoro.resolveItemTitle

/**
 * FocusModel — logique + état de l'écran Focus : liste du jour (pomodoro),
 * timer, sous-tâches, fin de course et constats enregistrés sur le substrat
 * (focusStarted, focusCompleted, bdnfActivity).
 */
@Stable
class FocusModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    // -- État observé par la vue ------------------------------------------
    var session by mutableStateOf<Pomodoro_session?>(null)
    var currentSession by mutableStateOf<Pomodoro_session?>(null)
    var items by mutableStateOf<List<Pomodoro_item>>(emptyList())
    /** Liste affichée, réordonnée de façon optimiste par moveItem. */
    var sortedItems by mutableStateOf<List<Pomodoro_item>>(emptyList())
    var history by mutableStateOf<List<Pomodoro_session>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())
    var sessions by mutableStateOf<List<Focus_session>>(emptyList())
    var remoteTimerDevice by mutableStateOf<String?>(null)

    /** Substrat de constats : null tant qu'il n'est pas branché (état non observé). */
    var coreSession: CoreSession? = null

    /** taskId -> skillId. */
    var skillOfTask by mutableStateOf<Map<String, String>>(emptyMap())
    /** Ids des feuilles de parcours. */
    var parcoursLeafIds by mutableStateOf<Set<String>>(emptySet())

    /** Résolution méta (titre, minutes) d'un item ; par défaut sans contexte. */
    var resolveMeta by mutableStateOf<(Pomodoro_item) -> ItemMeta>(
        { item -> metaFromItem(item, resolveItemTitle(item, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())) }
    )

    var timerMinutes by mutableStateOf(FOCUS_TIMER_DEFAULT_MIN)
    var timerActive by mutableStateOf(false)
    var timerPaused by mutableStateOf(false)
    /** Secondes restantes. */
    var timerRemainingSec by mutableStateOf(0)
    var timerTotalSec by mutableStateOf(0)
    var tab by mutableStateOf(FocusTab.Today)
    /** Tâche sélectionnée, ciblée par le timer. */
    var selectedItemId by mutableStateOf<String?>(null)
    var quickDraft by mutableStateOf("")
    var quickMinutesDraft by mutableStateOf("")
    var snackbar by mutableStateOf<String?>(null)
    var finishedRun by mutableStateOf<FinishedRun?>(null)
    /** Repliage des sous-tâches par item (id -> déplié) ; absence = défaut (déplié si sous-tâches et item non complété). */
    var subtasksOpen by mutableStateOf<Map<String, Boolean>>(emptyMap())
    /** Item rapide en cours de modification (modale unique). */
    var editingQuick by mutableStateOf<Pomodoro_item?>(null)
    /** Modale « pause active ». */
    var bdnfOpen by mutableStateOf(false)

    // -- Dérivés ----------------------------------------------------------
    val doneCount get() = items.count { it.completed != 0L }
    val totalCount get() = items.size
    /**
     * Integer division truncates, so 2 done out of 3 shows 66, and an empty list shows 0.
     */
    val progressPct get() = if (totalCount == 0) 0 else (doneCount * 100) / totalCount
    /**
     * Items without minutes count as 0, and negative minutes are clamped to 0 so they cannot lower
     * the total.
     */
    val plannedMinutes get() = items.sumOf { (resolveMeta(it).minutes ?: 0).coerceAtLeast(0) }
    val doneMinutes get() = items.filter { it.completed != 0L }.sumOf { (resolveMeta(it).minutes ?: 0).coerceAtLeast(0) }
    /**
     * Terminating requires at least one completed item and an "active" current session.
     */
    val canTerminate get() = doneCount > 0 && currentSession?.status == "active"
    val hasExtension get() = currentSession?.date_end != null
    /** Item sélectionné, s'il est encore dans la liste. */
    val selectedItem get() = selectedItemId?.let { id -> items.find { it.id == id } }
    /** Progression 0..1 du timer. */
    val timerProgress get() = if (timerActive && timerTotalSec > 0)
        /**
         * Returns 0 while the timer is idle or the total is 0, which avoids dividing by zero; for
         * example, 1500 s total with 300 s left gives 0.8.
         */
        1f - timerRemainingSec.toFloat() / timerTotalSec else 0f

    /**
     * Compétence la plus récemment utilisée parmi les sessions de focus
     * taguées d'une compétence non archivée.
     */
    val lastUsedSkillId: String?
        get() {
            // Archived skills are excluded, so a session tagged with one is never suggested as the
            // last used skill.
            val enJeu = skills.filter { it.archived == 0L }.map { it.id }.toHashSet()
            return sessions
                .filter { it.is_deleted == 0L && it.skill_id != null && it.skill_id in enJeu }
                .maxByOrNull { it.started_at }
                ?.skill_id
        }

    fun pendingSkillName(): String? {
        val id = lastUsedSkillId ?: return null
        return skills.find { it.id == id }?.name
    }

    // -- Coups Timer ------------------------------------------------------
    /**
     * Lance le timer sur l'item (optionnel) avec la compétence déduite, puis
     * enregistre le constat focusStarted.
     */
    fun startTimer(itemId: String? = null) {
        if (itemId != null) selectedItemId = itemId
        val item = itemId?.let { id -> items.find { it.id == id } }
        // Compétence déduite de l'item.
        val skill = item?.takeIf { it.source_type != "quick" }?.source_id
            ?.let { skillOfTask[it] }
            ?: lastUsedSkillId
        scope.launch {
            repos.timerState.start(timerMinutes, itemId, skill, getDeviceLabel())
        }
        // focusStarted is recorded right away and does not wait for the timer write launched
        // above.
        coreSession?.let { core ->
            val title = item?.let { resolveMeta(it).title } ?: "Course de focus"
            core.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.focusStarted(skill ?: "non-classe", title))
        }
    }

    /**
     * Ajoute la tâche à la liste du jour si besoin, règle le timer sur
     * [minutes] et le lance, puis revient sur l'onglet Aujourd'hui.
     */
    fun launchTask(task: Task, minutes: Int, skillId: String? = null) {
        // Only "project" maps to project_task; any other parent_kind, including null, becomes
        // "action".
        val sourceType = if (task.parent_kind == "project") "project_task" else "action"
        scope.launch {
            // When addFromSource returns null, the existing item for the same source is reused;
            // itemId stays null if neither exists.
            val itemId = repos.pomodoro.addFromSource(POM_TODAY_ISO, sourceType, task.id)
                ?: items.find { it.source_type == sourceType && it.source_id == task.id }?.id
            // Bornes 1..180 min.
            val m = minutes.coerceIn(1, 180)
            currentSession?.let { repos.pomodoroSessions.setTimerMinutes(it.id, m.toLong()) }
            // The clamped value is what the session and the timer receive, so 0 becomes 1 and 240
            // becomes 180.
            timerMinutes = m
            selectedItemId = itemId
            // Compétence : explicite, sinon celle de la tâche, sinon la dernière utilisée.
            val skill = skillId ?: skillOfTask[task.id] ?: lastUsedSkillId
            repos.timerState.start(m, itemId, skill, getDeviceLabel())
            coreSession?.record(
                "1ebb51ce-dca7-49b5-b657-401e32ca348d",
                CoreFacts.focusStarted(skill ?: "non-classe", task.title),
            )
            // These state changes run only after both writes in this coroutine have finished.
            tab = FocusTab.Today
            snackbar = "Course de $m min lancée"
        }
    }

    fun togglePause() {
        scope.launch {
            // timerPaused is read when the coroutine runs, so it decides between resume and pause
            // at that moment.
            if (timerPaused) repos.timerState.resume() else repos.timerState.pause()
        }
    }

    /** Arrêt manuel : stoppe le timer et traite la course éventuellement terminée. */
    fun stopTimer() {
        // The run is taken before the stop is launched; a null run means no run-end handling
        // happens.
        val run = FocusTimerController.runOnManualStop()
        scope.launch { repos.timerState.stop() }
        run?.let { onRunEnded(it) }
    }

    fun toggleSelect(id: String) {
        selectedItemId = if (selectedItemId == id) null else id
    }

    // -- Coups Tâches -----------------------------------------------------
    fun submitQuick() {
        val t = quickDraft.trim()
        // A blank title adds nothing and leaves both drafts as they are.
        if (t.isEmpty()) return
        // Durée optionnelle : ignorée si vide ou non positive.
        val minutes = quickMinutesDraft.trim().toLongOrNull()?.takeIf { it > 0 }
        scope.launch {
            repos.pomodoro.addQuick(POM_TODAY_ISO, t, estimatedMinutes = minutes)
            snackbar = "Tâche ajoutée"
        }
        // Drafts are cleared right away, before the insert has finished.
        quickDraft = ""
        quickMinutesDraft = ""
    }

    fun toggleItem(item: Pomodoro_item) {
        scope.launch { repos.pomodoro.toggleItem(item.id) }
    }

    fun setPriority(item: Pomodoro_item, p: PomPriority) {
        scope.launch { repos.pomodoroItems.setPriority(item.id, p.value) }
    }

    /**
     * Réordonne au sein d'un groupe (fait / priorité) : la liste affichée est
     * réécrite tout de suite, puis l'ordre est persisté. Un déplacement hors
     * groupe est ignoré.
     */
    fun moveItem(fromIndex: Int, toIndex: Int) {
        // The group key pairs done state with priority; a null result means nothing is reordered
        // or persisted.
        val list = moveWithinGroup(sortedItems, fromIndex, toIndex) { (it.completed != 0L) to it.priority }
            ?: return
        sortedItems = list
        // The whole displayed order is persisted, not only the moved item.
        scope.launch { repos.pomodoroItems.applyOrder(list.map { it.id }) }
    }

    fun removeItem(item: Pomodoro_item) {
        scope.launch { repos.pomodoro.removeItem(item.id) }
        // Local cleanup happens at once and does not depend on the removal outcome.
        if (selectedItemId == item.id) selectedItemId = null
        subtasksOpen = subtasksOpen - item.id
    }

    // -- Repliage des sous-tâches ------------------------------------------
    fun subtasksShown(item: Pomodoro_item, total: Int): Boolean =
        subtasksOpen[item.id] ?: (total > 0 && item.completed == 0L)

    fun toggleSubtasks(item: Pomodoro_item, total: Int) {
        // An explicit value is stored from what is shown now, so the default no longer applies to
        // this item.
        subtasksOpen = subtasksOpen + (item.id to !subtasksShown(item, total))
    }

    /** Force l'ouverture des sous-tâches de l'item. */
    fun openSubtasks(item: Pomodoro_item) {
        subtasksOpen = subtasksOpen + (item.id to true)
    }

    // -- Coups Sous-tâches ------------------------------------------------
    fun toggleSubtask(item: Pomodoro_item, checkId: String, checked: Boolean) {
        scope.launch {
            repos.pomodoro.setSubtask(checkId, checked)
            // Si l'item est désormais complété, ses sous-tâches se replient.
            val current = repos.pomodoroItems.byId(item.id)
            if (current != null && current.completed == 1L) {
                subtasksOpen = subtasksOpen - item.id
            }
        }
    }

    fun addSubtask(item: Pomodoro_item, label: String) {
        scope.launch { repos.pomodoro.addSubtask(item.id, label) }
    }

    fun removeSubtask(checkId: String) {
        scope.launch { repos.pomodoro.removeSubtask(checkId) }
    }

    // -- Coups « placer en sous-tâche » -----------------------------------
    /** Cibles candidates (≠ item) ; vide si la tâche a déjà des sous-tâches. */
    fun placeTargets(item: Pomodoro_item, subtasks: Int): List<Pair<String, String?>> =
        if (subtasks > 0) emptyList()
        else sortedItems
            .filter { it.id != item.id }
            .map { it.id to resolveMeta(it).title }

    /** Place la tâche en sous-tâche de [parentId] et déplie ce dernier. */
    fun placeUnder(item: Pomodoro_item, parentId: String) {
        val meta = resolveMeta(item)
        scope.launch {
            val moved = repos.pomodoro.placeUnder(item.id, parentId, meta.title, meta.minutes?.toLong())
            // Local state changes only when the repository reports the move succeeded.
            if (moved) {
                if (selectedItemId == item.id) selectedItemId = null
                // The child's fold entry is dropped and the parent is forced open, so the new
                // subtask is visible.
                subtasksOpen = (subtasksOpen - item.id) + (parentId to true)
                snackbar = "Placée en sous-tâche"
            }
        }
    }

    /** Détache une sous-tâche en tâche autonome du jour. */
    fun detachSubtask(checkId: String) {
        scope.launch {
            if (repos.pomodoro.detachSubtask(checkId) != null) snackbar = "Remise dans la liste"
        }
    }

    // -- Coups Item rapide ------------------------------------------------
    /** Ouvre la modale de modification pour un item rapide. */
    fun openQuickEdit(item: Pomodoro_item) {
        // Non-quick items never open this modal.
        if (item.source_type == "quick") editingQuick = item
    }

    /** Écrit titre + durée de l'item rapide en cours de modification. */
    fun saveQuickEdit(title: String, minutes: Long?) {
        val item = editingQuick ?: return
        val t = title.trim()
        // With a blank title the modal stays open because editingQuick is not cleared.
        if (t.isEmpty()) return // un titre vide est refusé.
        scope.launch {
            // Non-positive minutes are stored as null.
            repos.pomodoroItems.updateQuick(item.id, t, minutes?.takeIf { it > 0 })
            snackbar = "Tâche modifiée"
        }
        // The modal closes without waiting for the write.
        editingQuick = null
    }

    // -- Coups Session ----------------------------------------------------
    fun terminateToday() {
        scope.launch {
            repos.pomodoro.terminateToday(POM_TODAY_ISO)
            // The session is re-read so that status and date_end reflect the update.
            session = repos.pomodoro.openTodaySession(POM_TODAY_ISO) // re-lecture après la mise à jour
            snackbar = "Journée terminée 🎉"
        }
    }

    /** Prolonge la session du jour jusqu'à [endDate] (null = sans prolongation). */
    fun setExtension(endDate: String?, message: String? = null) {
        scope.launch {
            repos.pomodoro.setExtension(POM_TODAY_ISO, endDate)
            session = repos.pomodoro.openTodaySession(POM_TODAY_ISO)
            if (message != null) snackbar = message
        }
    }

    /** Reprend une journée passée : ses tâches rejoignent la liste du jour. */
    fun cloneSession(sourceId: String) {
        scope.launch {
            val n = repos.pomodoro.cloneSession(POM_TODAY_ISO, sourceId)
            session = repos.pomodoro.openTodaySession(POM_TODAY_ISO)
            // For example, 1 gives "1 tâche reprise" and 3 gives "3 tâches reprises"; 0 gives the
            // "already in the list" message.
            snackbar = if (n > 0) "$n tâche${if (n > 1) "s" else ""} reprise${if (n > 1) "s" else ""}"
            else "Tout est déjà dans la liste"
            tab = FocusTab.Today
        }
    }

    // -- Coups Fin de course ----------------------------------------------
    /**
     * Fin de course (arrêt manuel ou fin du décompte) : traitée en tâche de
     * fond avec l'item et sa tâche source éventuelle (hors items rapides).
     */
    fun onRunEnded(run: TimerRun) {
        val item = run.itemId?.let { id -> items.find { it.id == id } }
        // taskId is null for quick items and for items that are no longer in the list.
        val taskId = item?.takeIf { it.source_type != "quick" }?.source_id
        scope.launch {
            FocusTimerController.onRunEndedJob(repos.timerState, taskId, this@FocusModel, run, item)
        }
    }

    /** Tague la course finie d'une compétence ; l'état local est mis à jour sans attendre l'écriture. */
    fun tagRunSkill(skillId: String?) {
        val fr = finishedRun ?: return
        scope.launch { repos.skills.tagFocusSession(fr.rowId, skillId) }
        // The local copy keeps the chosen skill for recordFocusCompleted even if the write is
        // still pending.
        finishedRun = fr.copy(skillId = skillId)
    }

    /** Enregistre la note de la course, puis le constat focusCompleted. */
    fun saveRunNote(text: String) {
        val fr = finishedRun ?: return
        scope.launch { repos.focusSessions.setNote(fr.rowId, text.trim()) }
        // focusCompleted is recorded immediately, not after the note is stored, and both use the
        // same trimmed text.
        recordFocusCompleted(fr, text.trim())
        finishedRun = null
        snackbar = "Course enregistrée"
    }

    /** Fin de course -> constat focusCompleted. */
    private fun recordFocusCompleted(fr: FinishedRun, explanation: String) {
        val core = coreSession ?: return
        val title = fr.item?.let { resolveMeta(it).title } ?: "Course de focus"
        // Feuille de parcours : uniquement si la tâche source en est une.
        val leafId = fr.item
            ?.takeIf { it.source_type != "quick" }
            ?.source_id
            ?.takeIf { it in parcoursLeafIds }
        val skillId = fr.skillId ?: "non-classe"
        // This is the run's minutes multiplied by 60, so 25 becomes 1500.
        val minutes = fr.run.minutes.toLong() * 60
        // Texte par défaut quand l'utilisateur n'a rien écrit.
        val explanationText = explanation.ifBlank { "Pas d'explication écrite." }
        core.record("1ebb51ce-dca7-49b5-b657-401e32ca348d", CoreFacts.focusCompleted(skillId, title, minutes, explanationText, leafId))
    }

    /** Modale « pause active » : enregistre l'exercice s'il a duré au moins une seconde. */
    fun recordBdnf(exercise: String, seconds: Int, efficiency: Double) {
        // Runs shorter than one second only close the modal and record nothing.
        if (seconds < 1) { bdnfOpen = false; return }
        coreSession?.record(
            "1ebb51ce-dca7-49b5-b657-401e32ca348d",
            CoreFacts.bdnfActivity(exercise, seconds, 0, efficiency),
        )
        bdnfOpen = false
        snackbar = "Pause active enregistrée"
    }

    /** Ferme la bulle sans noter : le constat part quand même. */
    fun dismissRun() {
        val fr = finishedRun
        // Dismissing still records focusCompleted, using the default explanation.
        fr?.let { recordFocusCompleted(it, "") }
        finishedRun = null
    }

    /** Relance le timer sur le même item. */
    fun relaunchRun() {
        val fr = finishedRun ?: return
        // This is cleared before restarting; when the item is null, the timer starts without an
        // item and the selection is left unchanged.
        finishedRun = null
        startTimer(fr.item?.id)
    }

    /** Records the ended run (focus session row, real minutes of its task) and opens the end-of-run note. */
    internal suspend fun onRunEnded(taskId: String?, run: TimerRun, item: Pomodoro_item?) {
        // Use the task's skill, falling back to the last used skill.
        val carry = taskId?.let { skillOfTask[it] ?: lastUsedSkillId } ?: lastUsedSkillId
        // The session is stored with its minutes, no break, and one pomodoro when the run completed.
        val rowId = repos.focusSessions.record(
            startedAt = run.startedAt,
            endedAt = run.endedAt,
            focusMinutes = run.minutes.toLong(),
            breakMinutes = 0L,
            pomodoros = if (run.completed) 1L else 0L,
            taskId = taskId,
            skillId = carry,
        )
        // Only runs tied to a task with positive minutes add real minutes.
        if (taskId != null && run.minutes > 0) repos.tasks.addRealMinutes(taskId, run.minutes.toLong())
        // Set last, so rowId is the row recorded above.
        finishedRun = FinishedRun(rowId = rowId, run = run, item = item, skillId = carry)
    }

    /**
     * Applies the picked duration to the given session, if any, and stores it as the
     * timer state's planned minutes.
     */
    private suspend fun pickTimerMinutes(s: Pomodoro_session?, m: Int) {
        if (s != null) repos.pomodoroSessions.setTimerMinutes(s.id, m.toLong())
        // Runs even without a session, so the timer state always takes the pick.
        repos.timerState.setPlannedMinutes(m)
    }

    /** Change la durée du timer (et de la session courante). */
    fun pickTimerMinutes(m: Int) {
        val s = currentSession
        scope.launch {
            // The session is captured before launch; timerMinutes changes only after the write.
            pickTimerMinutes(s, m)
            timerMinutes = m
        }
    }

}

/** Timer length in minutes when there is no current session. */
const val FOCUS_TIMER_DEFAULT_MIN = 25

@Composable
fun rememberFocusModel(repos: TeddRepositories): FocusModel {
    val scope = rememberCoroutineScope()
    // Keyed on repos, so swapping repositories builds a fresh model bound to this composition's
    // scope.
    val model = remember(repos) { FocusModel(repos, scope) }

    model.sessions = repos.focusSessions.observeAll().collectAsState(emptyList()).value
    val allSessions by repos.pomodoroSessions.observeAll().collectAsState(emptyList())
    // Keeps live sessions whose span contains today, with a null date_end counting as a one-day
    // span on date_start. The plain string comparison orders correctly only because the dates are
    // ISO yyyy-MM-dd.
    val coveringToday = remember(allSessions) {
        allSessions.filter { s ->
            s.is_deleted == 0L && s.date_start <= POM_TODAY_ISO && (s.date_end ?: s.date_start) >= POM_TODAY_ISO
        }.map { it.id }
    }
    // Open-or-create today's session whenever the sessions covering today change.
    LaunchedEffect(coveringToday) {
        // Runs again only when the set of ids covering today changes, not on every edit to those
        // rows.
        model.session = repos.pomodoro.openTodaySession(POM_TODAY_ISO)
    }
    // ── Live session state ──
    // Hand each timer run published by the controller to the model.
    LaunchedEffect(model) {
        FocusTimerController.runs.collect { run -> model.onRunEnded(run) }
    }
    // Let the controller adopt the synced timer row for this device.
    val timerState by repos.timerState.observe().collectAsState(null)
    LaunchedEffect(timerState) {
        FocusTimerController.adopt(timerState, getDeviceLabel())
    }
    model.remoteTimerDevice = FocusTimerController.remoteDevice.collectAsState().value

    // Follow the open session's row as it changes.
    val sessionFlow = model.session?.id?.let { repos.pomodoroSessions.observeById(it) }
    // Starts from model.session so the first frame shows the opened session before the row flow
    // emits.
    val sessionLive by (sessionFlow ?: flowOf(null)).collectAsState(model.session)
    // Falls back to the opened session while the live row is null.
    model.currentSession = sessionLive ?: model.session

    val itemsFlow = model.currentSession?.id?.let { repos.pomodoroItems.observeBySession(it) } ?: flowOf(emptyList())
    val rawItems by itemsFlow.collectAsState(emptyList())
    model.items = rawItems
    model.sortedItems = remember(rawItems) { sortItems(rawItems) }
    model.history = repos.pomodoroSessions.observeHistory(POM_TODAY_ISO, 30).collectAsState(emptyList()).value

    // ── Reference data + resolution metadata ──
    model.skills = repos.skills.observeAll().collectAsState(emptyList()).value
    val allTasks by repos.tasks.observeAll().collectAsState(emptyList())
    val allObjectives by repos.objectives.observeAll().collectAsState(emptyList())
    val allMilestones by repos.milestones.observeAll().collectAsState(emptyList())
    val allProjects by repos.projects.observeAll().collectAsState(emptyList())
    val allOrgs by repos.organizations.observeAll().collectAsState(emptyList())
    val tasksById = remember(allTasks) { allTasks.associateBy { it.id } }

    // Skill of each task:
    //   skill  = parent_id → milestone → its objective → skill_id   (task)
    //            parent_id → objective → skill_id                   (task)
    //            parent_id → project   → skill_id                   (task)
    model.skillOfTask = remember(allTasks, allMilestones, allObjectives, allProjects) {
        val objSkillByObj = allObjectives.filter { it.skill_id != null }.associate { it.id to it.skill_id!! }
        val projSkill = allProjects.filter { it.skill_id != null }.associate { it.id to it.skill_id!! }
        val msToObj = allMilestones.associate { it.id to it.objective_id }
        // Tasks whose chain reaches no skill are left out of the map. A parent_kind other than
        // "milestone" or "project", null included, reads parent_id as an objective id.
        allTasks.mapNotNull { t ->
            val s = when (t.parent_kind) {
                "milestone" -> t.parent_id?.let { msToObj[it]?.let { o -> objSkillByObj[o] } }
                "project" -> t.parent_id?.let { projSkill[it] }
                else -> t.parent_id?.let { objSkillByObj[it] }
            }
            s?.let { t.id to it }
        }.toMap()
    }

    // Parcours leaves: tasks whose milestone's objective, or whose project,
    // sits on a parcours step.
    val allSteps by repos.parcours.observeAll().collectAsState(emptyList())
    model.parcoursLeafIds = remember(allTasks, allMilestones, allObjectives, allSteps) {
        val inStepIds = allSteps.map { it.id }.toHashSet()
        val stepProjIds = allSteps.mapNotNull { it.project_id }.toHashSet()
        // A step_id counts only if that step is present in the loaded steps.
        val recentObjIds = allObjectives.filter { it.step_id != null && it.step_id in inStepIds }
            .map { it.id }.toHashSet()
        val recentMsIds = allMilestones.filter { it.objective_id in recentObjIds }
            .map { it.id }.toHashSet()
        // Tasks parented directly by an objective are never parcours leaves.
        allTasks.filter { t ->
            when (t.parent_kind) {
                "milestone" -> t.parent_id in recentMsIds
                "project" -> t.parent_id in stepProjIds
                else -> false
            }
        }.map { it.id }.toHashSet()
    }
    val msById = remember(allMilestones) { allMilestones.associateBy { it.id } }
    val objById = remember(allObjectives) { allObjectives.associateBy { it.id } }
    val projById = remember(allProjects) { allProjects.associateBy { it.id } }
    val orgById = remember(allOrgs) { allOrgs.associateBy { it.id } }
    model.resolveMeta = remember(tasksById, msById, objById, projById, orgById) {
        { item: Pomodoro_item ->
            val label = resolveItemTitle(item, tasksById, msById, objById, projById, orgById)
            metaFromItem(item, label)
        }
    }

    // Timer length comes from the current session; the rest mirrors the
    // controller's state for rendering.
    model.timerMinutes = model.currentSession?.timer_minutes?.toInt() ?: FOCUS_TIMER_DEFAULT_MIN
    model.timerActive = FocusTimerController.active.collectAsState().value
    model.timerPaused = FocusTimerController.paused.collectAsState().value
    model.timerTotalSec = FocusTimerController.totalSec.collectAsState().value
    model.timerRemainingSec = FocusTimerController.remainingSec.collectAsState().value

    // Auto-dismiss snackbars.
    LaunchedEffect(model.snackbar) {
        // A new snackbar restarts the effect, so each one gets its own full 2.4 s. Clearing it to
        // null relaunches the effect, which then does nothing.
        model.snackbar?.let { delay(2400); model.snackbar = null }
    }

    return model
}

/** Moves an item within its group, clamping the target to the group's bounds; null when nothing moves. */
internal fun <T> moveWithinGroup(list: List<T>, fromIndex: Int, toIndex: Int, groupOf: (T) -> Any?): List<T>? {
    // toIndex may be out of range. It is clamped below rather than rejected.
    if (fromIndex !in list.indices || fromIndex == toIndex) return null
    val fromGroup = groupOf(list[fromIndex]); val firstIndex = list.indexOfFirst { groupOf(it) == fromGroup }; val lastIndex = list.indexOfLast { groupOf(it) == fromGroup }
    // For groups [A,A,B,B,B], moving index 3 to 0 clamps to 2, the first B.
    val moveIndex = toIndex.coerceIn(firstIndex, lastIndex); if (moveIndex == fromIndex) return null
    // The item ends at moveIndex in the result. For [a,b,c,d], moving 0 to 2 gives [b,c,a,d].
    val updated = list.toMutableList(); updated.add(moveIndex, updated.removeAt(fromIndex)); return updated }

/** Neighbour guard used by the up/down arrows (same group only). */
internal fun canMoveWithinGroup(list: List<Pomodoro_item>, index: Int, direction: Int): Boolean {
    /** Neighbour-move key: done items never swap (or join) with pending ones. */
    fun group(item: Pomodoro_item): Pair<Boolean, Long> =
        (item.completed != 0L) to item.priority

    val i = index + direction
    // Both positions must be in range and share the completed flag and priority.
    return index in list.indices && i in list.indices && group(list[index]) == group(list[i])
}
/** Todo order: not-done first (by priority, then manual order, then id), done last. */
internal fun sortItems(items: List<Pomodoro_item>): List<Pomodoro_item> =
    items.sortedWith(
        compareBy<Pomodoro_item> { it.completed != 0L }
            .thenBy { it.priority }.thenBy { it.order_index }.thenBy { it.id },
    )
