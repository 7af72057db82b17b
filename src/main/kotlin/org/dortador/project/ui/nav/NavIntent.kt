package org.dortador.project.ui.nav

import com.valriza.db.Task

/**
 * One-shot hand-offs between sections. The sender records a target just before switching section;
 * the screen of that section consumes it once when it is shown, so a later visit starts plain.
 */
object NavIntent {
    /** A focus session to start on [task] for [minutes], credited to [skillId] when given. */
    class FocusLaunch(val task: Task, val minutes: Int, val skillId: String?)

    private var objective: String? = null
    private var project: String? = null
    private var mindMap: String? = null
    private var skill: String? = null
    private var createPending = false
    private var focusLaunch: FocusLaunch? = null

    fun openObjective(id: String) { objective = id }
    fun openProject(id: String) { project = id }
    fun openMindMap(id: String) { mindMap = id }
    fun openSkill(id: String) { skill = id }
    fun createMindMap() { createPending = true }
    fun launchFocus(task: Task, minutes: Int, skillId: String? = null) { focusLaunch = FocusLaunch(task, minutes, skillId) }

    fun consumeObjective(): String? = objective.also { objective = null }
    fun consumeProject(): String? = project.also { project = null }
    fun consumeMindMap(): String? = mindMap.also { mindMap = null }
    fun consumeSkill(): String? = skill.also { skill = null }
    fun consumeCreateMindMap(): Boolean = createPending.also { createPending = false }
    fun consumeFocusLaunch(): FocusLaunch? = focusLaunch.also { focusLaunch = null }
}
