package org.dortador.project.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.valriza.db.Organization
import com.valriza.db.Project
import com.valriza.db.ProjectStatus
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories

// Dialogs shown for organisations, projects, statuses and the confirm-delete prompts.
@Composable
private fun ProjectsDialogs(model: ProjectsModel, repos: TeddRepositories) {
    // Organisation form.
    val orgMode = model.orgFormMode
    if (orgMode != null) {
        val editing = (orgMode as? OrgFormMode.Edit)?.org
        // The edited organisation's own name is left out, so saving it unchanged is not a clash.
        val taken = model.organizations.filter { it.id != editing?.id }.map { it.name }
        OrganizationFormDialog(
            initial = editing,
            takenNames = taken,
            onDismiss = { model.orgFormMode = null },
            onSave = { name, color, icon ->
                val timestamp = nowMs()
                if (editing != null) {
                    // Update the cache for an instant repaint, then persist.
                    val updated = editing.copy(
                        name = name, color_code = color, icon_identifier = icon, updated_at = timestamp,
                    )
                    // Only the cached entry with this id is swapped, so the list order stays the
                    // same. The form is not closed on this path.
                    model.update { it.copy(organizations = it.organizations.map { o -> if (o.id == editing.id) updated else o }) }
                    model.scope.launch { model.persist { repos.organization.update(updated) } }
                } else {
                    val created = Organization(
                        id = newId(), name = name, color_code = color, icon_identifier = icon,
                        created_at = timestamp, updated_at = timestamp,
                    )
                    // Persist before selecting the new organisation.
                    model.scope.launch {
                        // The insert finishes before the organisation enters the cache and the
                        // form closes. The selection then points at a stored row.
                        model.persist { repos.organization.insert(created) }
                        model.update { it.copy(organizations = it.organizations + created, orgFormMode = null) }
                        model.selectProject(null, created.id)
                    }
                }
            },
        )
    }

    // Project form.
    val projMode = model.projectFormMode
    if (projMode != null) {
        val editing = (projMode as? ProjectFormMode.Edit)?.project
        val orgId = when (projMode) {
            is ProjectFormMode.New -> projMode.organizationId
            is ProjectFormMode.Edit -> projMode.project.organization_id
        }
        // The dash is shown when the organisation is not in the cache.
        val orgName = model.organizations.firstOrNull { it.id == orgId }?.name ?: "—"
        // Names only need to be unique within one organisation. The edited project is excluded.
        val taken = model.projects.filter { it.organization_id == orgId && it.id != editing?.id }.map { it.name }
        ProjectFormDialog(
            initial = editing,
            organizationName = orgName,
            takenNames = taken,
            skills = model.skills,
            onDismiss = { model.projectFormMode = null },
            onSave = { name, color, icon, description, objectives, skillId ->
                val timestamp = nowMs()
                if (editing != null) {
                    // Blank description and objectives are stored as null, not as empty text.
                    val updated = editing.copy(
                        name = name, color_code = color, icon_identifier = icon,
                        description = description.ifBlank { null },
                        objectives = objectives.ifBlank { null },
                        primary_skill_id = skillId,
                        updated_at = timestamp,
                    )
                    // Tasks cache the project's colour, so they are recoloured in the same update.
                    // Otherwise task cards keep the old colour until reloaded.
                    model.update { it.copy(
                        projects = it.projects.map { p -> if (p.id == editing.id) updated else p },
                        tasks = it.tasks.map { t -> if (t.project_id == editing.id) t.copy(project_image_color = updated.color_code) else t },
                    ) }
                    model.scope.launch { model.persist { repos.project.update(updated) } }
                } else {
                    // New mode must carry a non-null organizationId, or the !! throws.
                    val created = Project(
                        id = newId(), organization_id = orgId!!, name = name, color_code = color,
                        icon_identifier = icon,
                        description = description.ifBlank { null },
                        objectives = objectives.ifBlank { null },
                        primary_skill_id = skillId,
                        created_at = timestamp, updated_at = timestamp,
                    )
                    model.scope.launch {
                        // The row is stored before the cache holds it and before it is selected,
                        // as with organisations.
                        model.persist { repos.project.insert(created) }
                        model.update { it.copy(projects = it.projects + created, projectFormMode = null) }
                        model.selectProject(created.id)
                    }
                }
            },
        )
    }

    // Status (kanban column) form.
    val stMode = model.statusFormMode
    if (stMode != null) {
        val kanbanProject = model.selectedProject
        // With no project selected the dialog is not drawn, though statusFormMode stays set.
        if (kanbanProject != null) {
            // Columns come from the repository flow, not the model cache. Until the first emission
            // the list is empty, so no names count as taken and a new column gets position 0.
            val statusesState = repos.projectStatus.observeByProject(kanbanProject.id)
                .collectAsState(emptyList<ProjectStatus>())
            val editing = (stMode as? StatusFormMode.Edit)?.status
            val taken = statusesState.value.filter { it.id != editing?.id }.map { it.name }
            ProjectStatusFormDialog(
                initial = editing,
                takenNames = taken,
                onDismiss = { model.statusFormMode = null },
                onSave = { name, color, isTerminal ->
                    val timestamp = nowMs()
                    if (editing != null) {
                        // No cached copy is touched here. The column list refreshes through
                        // observeByProject once the write lands.
                        model.scope.launch {
                            model.persist { repos.projectStatus.update(editing.copy(
                                name = name, color_code = color, is_terminal = isTerminal, updated_at = timestamp,
                            )) }
                        }
                    } else {
                        // Insert after the last existing column.
                        val position = (statusesState.value.maxOfOrNull { it.position } ?: -1) + 1
                        // The position is computed before launching, from the list as seen now.
                        // With positions 0, 1 and 2 it is 3; with none it is 0.
                        model.scope.launch {
                            model.persist { repos.projectStatus.insert(ProjectStatus(
                                id = newId(), project_id = kanbanProject.id, name = name,
                                color_code = color, position = position, is_terminal = isTerminal,
                                created_at = timestamp, updated_at = timestamp,
                            )) }
                        }
                    }
                    model.statusFormMode = null
                },
            )
        }
    }

    // Confirmations
    model.confirmDeleteOrg?.let { org ->
        val count = model.projects.count { it.organization_id == org.id }
        // The warning counts only cached projects of this organisation.
        ProjectsConfirmDelete(
            title = "Supprimer l'organisation ?",
            name = org.name,
            message = if (count > 0) "$count projet(s) seront aussi supprimés." else "Cette action est définitive.",
            onDismiss = { model.confirmDeleteOrg = null },
            onConfirm = { model.deleteOrganization(org) },
        )
    }
    model.confirmDeleteProject?.let { proj ->
        ProjectsConfirmDelete(
            title = "Supprimer le projet ?",
            name = proj.name,
            message = "Les tâches du projet seront aussi supprimées.",
            onDismiss = { model.confirmDeleteProject = null },
            onConfirm = { model.deleteProject(proj) },
        )
    }
    model.confirmDeleteStatus?.let { st ->
        ProjectsConfirmDelete(
            title = "Supprimer la colonne ?",
            name = st.name,
            message = "Les tâches de cette colonne deviendront sans statut.",
            onDismiss = { model.confirmDeleteStatus = null },
            onConfirm = { model.deleteStatus(st) },
        )
    }
}
