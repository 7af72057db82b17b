package org.dortador.project.ui.mindmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddTokens

// Menu for attaching the mind map to a skill or an objective. It builds the
// entries for choosing a skill or an objective and shows the menu.
@Composable
private fun AttachMenu(model: MindMapModel, onClose: () -> Unit) {
    // With no map loaded, nothing is composed, so no menu appears.
    val map = model.map ?: return
    val entries = buildList {
        // Each setAttachments call passes the other field's current value, so picking a skill
        // keeps the objective and picking an objective keeps the skill.
        add(
            TeddMenuEntry(
                label = "Aucune",
                section = "Compétence",
                icon = "minus",
                checked = map.skill_id == null,
                onClick = { model.setAttachments(null, map.objective_id) },
            ),
        )
        // Archived skills are left out. A color that does not parse falls back to the muted ink
        // color.
        model.skills.filter { it.archived == 0L }.forEach { skill ->
            add(
                TeddMenuEntry(
                    label = skill.name,
                    section = "Compétence",
                    icon = "trend",
                    color = skill.color.parseHexColor() ?: TeddTokens.inkMuted,
                    checked = map.skill_id == skill.id,
                    onClick = { model.setAttachments(skill.id, map.objective_id) },
                ),
            )
        }
        add(
            TeddMenuEntry(
                label = "Aucun",
                section = "Objectif",
                icon = "minus",
                checked = map.objective_id == null,
                onClick = { model.setAttachments(map.skill_id, null) },
            ),
        )
        // Only objectives whose status is "active" are offered.
        model.objectives.filter { it.status == "active" }.forEach { objective ->
            add(
                TeddMenuEntry(
                    label = objective.title,
                    section = "Objectif",
                    icon = "goals",
                    color = TeddTokens.modGoals,
                    checked = map.objective_id == objective.id,
                    onClick = { model.setAttachments(map.skill_id, objective.id) },
                ),
            )
        }
    }
    // Since expanded is always true, the menu stays open until the caller stops composing it.
    TeddMenu(
        expanded = true,
        onDismiss = onClose,
        entries = entries,
        maxWidth = 380.dp,
        showSearch = true,
        searchPlaceholder = "Chercher une compétence ou un objectif…",
        grouped = true,
    )
}
