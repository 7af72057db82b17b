package org.dortador.project.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.valriza.db.Pomodoro_item
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.getDeviceLabel
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO
import org.dortador.project.ui.pomodoro.resolveItemTitle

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
        FocusTimerController.runs.collect { run -> model.onTimerRun(run) }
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
