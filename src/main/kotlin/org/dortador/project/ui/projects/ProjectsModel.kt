/*
 * Holds the Compose state for the projects screen and turns user actions into repository writes.
 * rememberProjectsModel keeps one model for each repos instance. On every recomposition it copies
 * the latest organizations, projects and skills lists into that model, so those lists follow the
 * repositories. Each write method launches a coroutine on the composition's scope and clears its
 * form or dialog flag at once, before the write finishes. The refreshed data then comes back
 * through the observed flows. Selection, collapsed organizations, view mode and dialog flags are
 * snapshot state that the UI reads and sets directly.
 */
package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.valriza.db.Organization
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories

@Composable
fun rememberProjectsModel(repos: TeddRepositories): ProjectsModel {
    val scope = rememberCoroutineScope()
    // Keyed on repos: a new repositories object builds a fresh model, and all selection and dialog
    // state is lost.
    val model = remember(repos) { ProjectsModel(repos, scope) }
    // Assigned during composition, so every recomposition writes the most recent emission; the
    // list is empty until the first emission arrives.
    model.organizations = repos.organizations.observeAll().collectAsState(initial = emptyList()).value
    model.projects = repos.projects.observeAll().collectAsState(initial = emptyList()).value
    model.skills = repos.skills.observeAll().collectAsState(initial = emptyList()).value
    return model
}

@Stable
class ProjectsModel(
    private val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    // Core data
    var organizations by mutableStateOf<List<Organization>>(emptyList())
    var projects by mutableStateOf<List<Project>>(emptyList())
    var skills by mutableStateOf<List<Skill>>(emptyList())

    // Navigation / selection
    var selectedProjectId by mutableStateOf<String?>(null)
    var collapsedOrgs by mutableStateOf<Set<String>>(emptySet())

    /**
     * Falls back to the first project when selectedProjectId is null or matches nothing, so this
     * is null only when projects is empty.
     */
    val selectedProject: Project?
        get() = projects.firstOrNull { it.id == selectedProjectId } ?: projects.firstOrNull()

    /**
     * Null when there is no selected project or when its organization_id matches no loaded
     * organization.
     */
    val selectedOrg: Organization?
        get() = selectedProject?.let { p -> organizations.firstOrNull { it.id == p.organization_id } }

    /**
     * Organizations start expanded; only ids placed in collapsedOrgs count as collapsed.
     */
    fun isOrgExpanded(id: String): Boolean = id !in collapsedOrgs
    fun toggleOrg(id: String) {
        // Assigns a new set instead of changing the old one, so the state write is observed.
        collapsedOrgs = if (id in collapsedOrgs) collapsedOrgs - id else collapsedOrgs + id
    }

    // View toggle
    var view by mutableStateOf(ProjectView.Kanban)

    // Dialogs / edit modes
    var openTaskId by mutableStateOf<String?>(null)
    var newTaskForStatusId by mutableStateOf<String?>(null)
    var orgFormMode by mutableStateOf<OrgFormMode?>(null)
    var projectFormMode by mutableStateOf<ProjectFormMode?>(null)
    var statusFormMode by mutableStateOf<StatusFormMode?>(null)
    var confirmDeleteOrg by mutableStateOf<Organization?>(null)
    var confirmDeleteProject by mutableStateOf<Project?>(null)
    var confirmDeleteStatus by mutableStateOf<ProjectStatus?>(null)
    var orgsManagerOpen by mutableStateOf(false)
    /** Task waiting for the delete confirmation. */
    var confirmDeleteTask by mutableStateOf<Task?>(null)
    /** Compact quick-add: the column a new task goes into. */
    var taskDraft by mutableStateOf<TaskDraft?>(null)

    val dragState = KanbanDragState()

    // ─── Organizations ───────────────────────────────────────────────────────

    fun createOrganization(name: String, color: String, icon: String) {
        scope.launch {
            // Appends the new organization at the end: with 4 loaded organizations it gets
            // orderIndex 4.
            repos.organizations.create(name = name, color = color, icon = icon, orderIndex = organizations.size.toLong())
        }
    }

    fun saveOrganization(initial: Organization?, name: String, color: String, icon: String) {
        scope.launch {
            if (initial == null) {
                repos.organizations.create(name = name, color = color, icon = icon, orderIndex = organizations.size.toLong())
            } else {
                // Editing keeps the stored description and order_index; only name, color and icon
                // take new values.
                repos.organizations.update(initial.id, name, initial.description, color, icon, initial.order_index)
            }
        }
        // Cleared right away, while the launched write may still be running.
        orgFormMode = null
    }

    /** Soft-deletes an org plus all its projects. */
    fun deleteOrganization(org: Organization) {
        // Taken from the list as it is now, before launching; each of these projects is
        // soft-deleted before the organization.
        val inOrg = projects.filter { it.organization_id == org.id }
        scope.launch {
            inOrg.forEach { repos.projects.softDelete(it.id) }
            repos.organizations.softDelete(org.id)
        }
        // selectedProject still reads the list from before the delete, so this also covers the
        // fallback project shown when no id is selected.
        if (selectedProject?.organization_id == org.id) {
            // Null when every loaded project belongs to this organization.
            selectedProjectId = projects.firstOrNull { it.organization_id != org.id }?.id
        }
        confirmDeleteOrg = null
    }

    // ─── Projects ─────────────────────────────────────────────────────────────

    fun newProject(orgId: String? = selectedOrg?.id ?: organizations.firstOrNull()?.id) {
        // When no id is given and there is neither a selected organization nor any organization,
        // no form opens.
        val id = orgId ?: return
        projectFormMode = ProjectFormMode.New(id)
    }

    fun saveProject(
        initial: Project?,
        orgId: String,
        name: String,
        color: String,
        icon: String,
        description: String,
        objectives: String,
        skillId: String?,
    ) {
        scope.launch {
            if (initial == null) {
                // Places the project last in its organization: if orgId already has two projects,
                // the new one gets index 2.
                val nextOrder = projects.count { it.organization_id == orgId }.toLong()
                // Blank description or objectives are stored as null.
                val newId = repos.projects.create(
                    organizationId = orgId, name = name, color = color, icon = icon,
                    description = description.takeIf { it.isNotBlank() },
                    objectives = objectives.takeIf { it.isNotBlank() },
                    orderIndex = nextOrder,
                )
                // Tagging needs the id returned by create, so it runs after create in the same
                // coroutine.
                if (skillId != null) repos.skills.tagProject(newId, skillId)
                // Until the projects flow includes newId, selectedProject falls back to the first
                // project.
                selectedProjectId = newId
            } else {
                repos.projects.update(
                    id = initial.id,
                    organizationId = orgId,
                    objectiveId = initial.objective_id,
                    name = name,
                    description = description.takeIf { it.isNotBlank() },
                    objectives = objectives.takeIf { it.isNotBlank() },
                    color = color,
                    icon = icon,
                    orderIndex = initial.order_index,
                )
                // Calls tagProject only when the chosen skill differs from the stored one, and
                // skillId may be null.
                if (skillId != initial.skill_id) repos.skills.tagProject(initial.id, skillId)
            }
        }
        projectFormMode = null
    }

    fun deleteProject(project: Project) {
        scope.launch { repos.projects.softDelete(project.id) }
        // Checks both the explicit id and the fallback project shown when selectedProjectId is
        // null or matches nothing.
        if (selectedProjectId == project.id || selectedProject?.id == project.id) {
            selectedProjectId = projects.firstOrNull { it.id != project.id }?.id
        }
        confirmDeleteProject = null
    }

    // ─── Project statuses (Kanban columns) ────────────────────────────────────

    fun saveStatus(projectId: String, initial: ProjectStatus?, existingCount: Int, name: String, color: String, isTerminal: Boolean) {
        scope.launch {
            if (initial == null) {
                // The new column's order index comes from the caller's existingCount, not from
                // loaded data.
                repos.projectStatus.create(
                    projectId = projectId, name = name, color = color,
                    orderIndex = existingCount.toLong(), isTerminal = isTerminal,
                )
            } else {
                // Editing keeps the column's existing order_index.
                repos.projectStatus.update(initial.id, name, color, initial.order_index, isTerminal)
            }
        }
        statusFormMode = null
    }

    fun deleteStatus(status: ProjectStatus) {
        // Only the status row is soft-deleted here.
        scope.launch { repos.projectStatus.softDelete(status.id) }
        confirmDeleteStatus = null
    }

    // ─── Tasks ────────────────────────────────────────────────────────────────

    fun createTask(projectId: String, statusId: String, title: String) {
        scope.launch {
            // Passes no order index, unlike createTaskInFirstOpen, which computes one from the
            // column size.
            repos.tasks.create(ParentKind.Project, title, projectId, statusId)
        }
        newTaskForStatusId = null
    }

    fun updateTask(task: Task, title: String, description: String, statusId: String?, priority: String?, dueDate: String) {
        scope.launch {
            // Rewrites the whole row: title, description, statusId, priority and dueDate come from
            // the form, and every other field is copied from task. A blank description or dueDate
            // is stored as null.
            repos.tasks.update(
                task.id,
                ParentKind.Project,
                task.parent_id,
                statusId,
                title,
                description.takeIf { it.isNotBlank() },
                task.status,
                priority,
                task.effort,
                dueDate.takeIf { it.isNotBlank() },
                task.estimated_minutes,
                task.real_minutes,
                task.recurrence,
                task.pomodoro_pool_date,
                task.order_index,
                task.completed_at,
            )
        }
    }

    fun deleteTask(task: Task) {
        scope.launch { repos.tasks.softDelete(task.id) }
        // Closes the open task immediately, before the delete completes.
        openTaskId = null
    }

    fun toggleDone(task: Task) {
        scope.launch { repos.tasks.toggleDone(task) }
    }

    /** Adds a task as a pomodoro from-source item and marks it in the pool. */
    fun sendTaskToPomodoro(task: Task) {
        scope.launch {
            // Same steps as addPomodoroToTask, run on this model's scope.
            val created = repos.pomodoro.addFromSource(TODAY_ISO, "project_task", task.id)
            if (created != null) repos.tasks.setPomodoroPool(task.id, TODAY_ISO)
        }
    }
}
