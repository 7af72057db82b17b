package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import com.valriza.db.Milestone
import com.valriza.db.Objective
import com.valriza.db.Skill
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDateField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokenProgress
import org.dortador.project.ui.TeddTokens

/** Default first micro-tasks suggested for a brand-new objective. */
val DEFAULT_MICRO_TASKS = listOf(
    MicroTaskDraft("Relire la consigne et noter l'obstacle principal", 5),
    MicroTaskDraft("Isoler la plus petite partie à faire", 10),
    MicroTaskDraft("La faire, puis écrire une phrase d'auto-explication", 10),
)

@Composable
fun ObjectiveEditor(
    initial: Objective?,
    initialMilestones: List<Milestone>,
    categories: List<Category>,
    skills: List<Skill> = emptyList(),
    onClose: () -> Unit,
    onSave: (ObjectiveDraft) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier.width(480.dp).fillMaxHeight(),
) {
    // Drives the header texts, the micro-task section, the delete button and the save label.
    val isNew = initial == null
    var title by remember(initial) { mutableStateOf(initial?.title ?: "") }
    var description by remember(initial) { mutableStateOf(initial?.description ?: "") }
    var motivation by remember(initial) { mutableStateOf(initial?.motivation ?: "") }
    var deadline by remember(initial) { mutableStateOf(initial?.deadline ?: "") }
    var status by remember(initial) { mutableStateOf(initial?.status ?: "active") }
    var progress by remember(initial) { mutableStateOf(initial?.progress?.toInt() ?: 0) }
    // An existing objective keeps its own category; a new one takes the first category, or null
    // when the list is empty.
    var categoryId by remember(initial) { mutableStateOf(initial?.category_id ?: categories.firstOrNull()?.id) }
    var skillId by remember(initial) { mutableStateOf(initial?.skill_id) }
    // Skills are not preselected: a new objective starts with none, an edited one keeps its own link.

    val m = initialMilestones
    // Keyed on the objective id (or "new") and on the milestone list, so switching objectives or
    // receiving a new milestone list discards local edits and rebuilds the drafts; missing
    // deadline and start dates become "".
    var milestones by remember(initial?.id ?: "new", m) {
        mutableStateOf(m.map { MilestoneDraft(it.id, it.title, it.deadline ?: "", it.progress.toInt(), it.start_date ?: "") })
    }
    // Micro-tasks pre-filled with the defaults when creating a fresh objective, empty when editing.
    var microTasks by remember(initial?.id ?: "new") {
        mutableStateOf(if (initial == null) DEFAULT_MICRO_TASKS else emptyList())
    }

    val titleError = if (title.isBlank()) null else null
    val deadlineError = validateDate(deadline)
    // Every milestone date must be blank or a valid YYYY-MM-DD, like the objective deadline.
    val msDeadlineErrors = milestones.any { validateDate(it.deadline) != null || validateDate(it.start) != null }
    val msStartAfterDeadline = milestones.any {
        val s = it.start.trim(); val e = it.deadline.trim()
        // Plain string comparison works as date order here only because both values have already
        // passed validateDate and so share one zero-padded, fixed-width shape, where character
        // order matches calendar order.
        s.isNotBlank() && e.isNotBlank() && validateDate(s) == null && validateDate(e) == null && s > e
    }
    // A milestone must have a non-empty title.
    val msTitleErrors = milestones.any { it.title.isBlank() }
    // A milestone deadline must not be after the objective deadline.
    val objDeadlineNorm = deadline.trim()
    // This check is skipped while the objective deadline is blank or invalid, so milestones are
    // only held to a well-formed objective deadline; a blank milestone deadline never fails it.
    val msAfterObjective = objDeadlineNorm.isNotBlank() && validateDate(objDeadlineNorm) == null &&
        milestones.any { val md = it.deadline.trim(); md.isNotBlank() && validateDate(md) == null && md > objDeadlineNorm }
    // Save stays disabled until the trimmed title is non-empty and every date and milestone check
    // above passes.
    val valid = title.trim().isNotEmpty() && deadlineError == null && !msDeadlineErrors && !msTitleErrors && !msStartAfterDeadline && !msAfterObjective

    Column(
        modifier
            .background(TeddTokens.bg)
            .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
            // Consumes clicks on the panel itself, without any ripple.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().background(TeddTokens.bg)
                .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                .padding(horizontal = 22.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (isNew) "NOUVEL OBJECTIF" else "MODIFIER",
                    color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    if (isNew) "Pose ton intention" else title.ifBlank { "Sans titre" },
                    color = TeddTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                )
            }
            TeddIconButton(onClose, size = 30.dp) {
                Icon(Icons.Filled.Close, null, tint = TeddTokens.inkMuted, modifier = Modifier.size(14.dp))
            }
        }

        // Form
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            EditorTextField("Titre", title, { title = it }, placeholder = "Courir un marathon, lancer mon entreprise…",
                singleLine = true,
                error = if (title.isNotEmpty() && title.isBlank()) "Le titre est obligatoire." else null)

            EditorTextField("Description", description, { description = it }, multiline = true,
                placeholder = "Boucler 42,2 km à Lyon, sous 4h, sans blessure.",
                helper = "Précis et concret, en une ou deux phrases.")

            EditorTextField("Motivation", motivation, { motivation = it }, multiline = true,
                placeholder = "Prouver que la régularité bat le talent.",
                helper = "Pourquoi ? — sera rappelé quand tu douteras.",
                optional = true)

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                TeddDateField("Échéance", deadline, { deadline = it }, Modifier.weight(1f))
                EditorStatusSelect(status, { status = it }, Modifier.weight(1f))
            }

            // Category pills
            EditorCategorySelect(categories, categoryId, { categoryId = it })

            // Optional skill (skill-backed objective). Shown only when there are skills.
            if (skills.isNotEmpty()) {
                EditorSkillSelect(skills, skillId, { skillId = it })
            }

            // Progress
            Column {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Progression", Modifier.weight(1f), color = TeddTokens.inkMuted,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("Un jeton = 10 %", color = TeddTokens.inkMuted, fontSize = 11.sp)
                }
                TeddTokenProgress(progress, onChange = { progress = it })
            }

            // Micro-tasks, on creation only
            if (isNew) {
                // Rendered only on creation, matching the list that onSave sends.
                MicroTasksEditor(microTasks, onChange = { microTasks = it })
            }

            // Milestones
            MilestonesEditor(milestones, onChange = { milestones = it }, objectiveDeadline = objDeadlineNorm.takeIf { it.isNotBlank() && deadlineError == null })
        }

        // Footer
        Row(
            Modifier.fillMaxWidth().background(TeddTokens.bg).border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp)).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Delete is offered only for an objective that already exists.
            if (!isNew) {
                TeddButton(
                    "Supprimer", onDelete,
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md,
                    leading = { Icon(Icons.Filled.Delete, null, modifier = Modifier.size(13.dp), tint = TeddTokens.ink) },
                )
            }
            Spacer(Modifier.weight(1f))
            TeddButton(
                "Annuler", onClose,
                kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md,
            )
            TeddButton(
                onClick = {
                    onSave(
                        ObjectiveDraft(
                            title = title.trim(),
                            description = description.trim(),
                            motivation = motivation.trim(),
                            deadline = deadline.trim(),
                            status = status,
                            categoryId = categoryId,
                            skillId = skillId,
                            progress = progress,
                            milestones = milestones.filter { it.title.isNotBlank() },
                            microTasks = if (isNew) microTasks.filter { it.title.isNotBlank() } else emptyList(),
                        )
                    )
                },
                label = if (isNew) "Créer l'objectif" else "Enregistrer",
                kind = TeddButtonKind.Primary, size = TeddButtonSize.Md,
                enabled = valid,
                leading = { Icon(Icons.Filled.Check, null, modifier = Modifier.size(13.dp), tint = TeddTokens.bg) },
            )
        }
    }
}

/**
 * Anchored at both ends, so it matches exactly four digits, a dash, two digits, a dash and two
 * digits with nothing around them; it checks the shape only, not whether month or day values are
 * in range.
 */
private val DateRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")
