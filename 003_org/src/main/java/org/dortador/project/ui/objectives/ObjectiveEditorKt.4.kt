package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Objective
import com.valriza.db.Skill
import org.dortador.project.ui.TeddTokens

/**
 * A chip is marked selected only when its id equals selectedId, so a null selectedId highlights
 * none. A tap reports the chip's id, even if that chip is already selected.
 */
@Composable
private fun EditorSkillSelect(
    skills: List<Skill>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    Column {
        Text(
            "Compétence",
            color = TeddTokens.inkMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 2.dp)
        )
        Text(
            "Le temps passé ici comptera dans ses heures.",
            color = TeddTokens.inkMuted,
            fontSize = 11.sp,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // With an empty skill list only the two labels are shown.
            skills.forEach { s ->
                EditorChip(s.name, selectedId == s.id, s.color) { onSelect(s.id) }
            }
        }
    }
}

/**
 * Typed text is stored unchanged. Trimming happens only when the objective is saved.
 */
private fun objectiveEditorLambda36_1_0_0(title: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda2(title, it)
}

private fun objectiveEditorLambda36_1_1_0(description: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda5(description, it)
}

private fun objectiveEditorLambda36_1_2_0(motivation: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda8(motivation, it)
}

private fun objectiveEditorLambda36_1_3_0_0(deadline: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda11(deadline, it)
}

private fun objectiveEditorLambda36_1_3_1_0(status: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda14(status, it)
}

private fun objectiveEditorLambda36_1_4_0(categoryId: MutableState<String>, it: String): Unit {
    return objectiveEditorLambda20(categoryId, it)
}

// Selecting the already selected skill clears the selection.
private fun objectiveEditorLambda36_1_5_0(skillId: MutableState<String?>, it: String): Unit {
    return objectiveEditorLambda23(skillId, if (objectiveEditorLambda22(skillId) == it) null else it)
}

private fun objectiveEditorLambda36_1_6_1_0(progress: MutableState<Int>, it: Int): Unit {
    return objectiveEditorLambda17(progress, it)
}

private fun objectiveEditorLambda36_1_7_0(microTasks: MutableState<List<MicroTaskDraft>>, it: List<MicroTaskDraft>): Unit {
    return objectiveEditorLambda26(microTasks, it)
}

private fun objectiveEditorLambda36_1_8_0(milestoneDrafts: MutableState<List<MilestoneDraft>>, it: List<MilestoneDraft>): Unit {
    return objectiveEditorLambda29(milestoneDrafts, it)
}

private fun objectiveEditorLambda36_2_0_0(
    onSave: (ObjectiveDraft) -> Unit,
    initial: Objective?,
    isNew: Boolean,
    title: MutableState<String>,
    description: MutableState<String>,
    motivation: MutableState<String>,
    deadline: MutableState<String>,
    status: MutableState<String>,
    progress: MutableState<Int>,
    categoryId: MutableState<String>,
    skillId: MutableState<String?>,
    milestoneDrafts: MutableState<List<MilestoneDraft>>,
    microTasks: MutableState<List<MicroTaskDraft>>,
): Unit {
    val cleanTitle = objectiveEditorLambda1(title).trim()
    val cleanDescription = objectiveEditorLambda4(description).trim()
    val cleanMotivation = objectiveEditorLambda7(motivation).trim()
    // For "2026-03-15" the year is 2026. "03/2026" gives "03/2", which is not a number, so the
    // year falls back. A short value like "12" becomes year 12.
    val cleanDeadline = objectiveEditorLambda10(deadline).trim()
    // Year comes from the deadline's first four characters, else the existing objective, else the current year.
    val deadlineYear = cleanDeadline.take(4).toLongOrNull()
        ?: initial?.year
        ?: OBJ_CURRENT_YEAR
    val selectedStatus = objectiveEditorLambda13(status)
    // Progress is clamped before saving, so 130 is stored as 100 and -5 as 0.
    val selectedProgress = objectiveEditorLambda16(progress).coerceIn(0, 100)
    val selectedCategoryId = objectiveEditorLambda19(categoryId)
    val selectedSkillId = objectiveEditorLambda22(skillId)
    // Milestone fields are trimmed but never filtered, so a milestone with a blank title is still
    // passed on with an empty title.
    val editorMilestones = objectiveEditorLambda28(milestoneDrafts).map { milestone ->
        milestone.copy(
            title = milestone.title.trim(),
            deadline = milestone.deadline.trim(),
            start = milestone.start.trim()
        )
    }
    // Micro-tasks are only collected for a new objective. When editing, the draft always carries
    // an empty list. Titles are trimmed first, so a title of only spaces is dropped.
    val createdMicroTasks = if (isNew) {
        objectiveEditorLambda25(microTasks)
            .map { microTask -> microTask.copy(title = microTask.title.trim()) }
            .filter { microTask -> microTask.title.isNotEmpty() }
    } else {
        emptyList()
    }
    // The arguments are positional, and several are Strings, so their order must match the
    // ObjectiveDraft parameters exactly.
    onSave(
        ObjectiveDraft(
            cleanTitle,
            cleanDescription,
            cleanMotivation,
            cleanDeadline,
            deadlineYear,
            selectedStatus,
            selectedProgress,
            selectedCategoryId,
            selectedSkillId,
            editorMilestones,
            createdMicroTasks
        )
    )
}

private fun objectiveEditorLambda1(title: MutableState<String>): String {
    return title.value
}

private fun objectiveEditorLambda2(title: MutableState<String>, s: String) {
    title.value = s
}

private fun objectiveEditorLambda4(description: MutableState<String>): String {
    return description.value
}
