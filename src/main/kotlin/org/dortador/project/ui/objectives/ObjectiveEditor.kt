/*
 * Builds a side-panel form that creates or edits an objective together with its milestones and, on
 * creation only, a list of starter micro-tasks. ObjectiveEditor keeps every field in remembered
 * MutableState keyed on the objective being edited. It passes the current values to small
 * stateless sub-editors, which report each change back as a new value or a new list, and it
 * recomputes validation from those values on every recomposition. The save button is enabled only
 * while that validation passes. Pressing it hands the state holders to submitObjectiveDraft, which
 * trims and normalises the values and delivers a single ObjectiveDraft to onSave. validateDate is
 * the shared date check, used both for enabling save and for the bounds given to the milestone
 * date fields.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokenProgress
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Default first micro-tasks suggested for a brand-new objective. */
val DEFAULT_MICRO_TASKS = listOf(
    MicroTaskDraft("Relire la consigne et noter l'obstacle principal", 5),
    MicroTaskDraft("Isoler la plus petite partie à faire", 10),
    MicroTaskDraft("La faire, puis écrire une phrase d'auto-explication", 10),
)

/**
 * Renders the whole panel, and a null initial means creation mode. Nothing is persisted here:
 * onSave receives the cleaned draft, and onDelete and onClose are only wired to buttons, so the
 * caller decides when the panel goes away.
 */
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
    // isNew switches the header texts, the delete button, the micro-task section and the save
    // label.
    val isNew = initial == null
    // Each field state is remembered with initial as its key. Passing a different objective, or
    // switching between null and an objective, drops in-progress edits and reseeds the field.
    // Recompositions with the same objective keep what the user typed.
    val titleState = remember(initial) { mutableStateOf(initial?.title ?: "") }
    var title by titleState
    val descriptionState = remember(initial) { mutableStateOf(initial?.description ?: "") }
    var description by descriptionState
    val motivationState = remember(initial) { mutableStateOf(initial?.motivation ?: "") }
    var motivation by motivationState
    val deadlineState = remember(initial) { mutableStateOf(initial?.deadline ?: "") }
    var deadline by deadlineState
    // A new objective starts as "active", which is one of the four keys offered by
    // EditorStatusSelect.
    val statusState = remember(initial) { mutableStateOf(initial?.status ?: "active") }
    var status by statusState
    // The stored progress goes through toInt, so any fractional part is dropped before editing.
    val progressState = remember(initial) { mutableStateOf(initial?.progress?.toInt() ?: 0) }
    var progress by progressState
    // A new objective preselects the first category, or null when the list is empty. The default
    // is computed once per initial value, so a later change to categories does not re-run it.
    val categoryIdState = remember(initial) { mutableStateOf(initial?.category_id ?: categories.firstOrNull()?.id) }
    var categoryId by categoryIdState
    val skillIdState = remember(initial) { mutableStateOf(initial?.skill_id) }
    // Skills are not preselected: a new objective starts with none, an edited one keeps its own link.

    val m = initialMilestones
    // The drafts are keyed on the objective id ("new" when creating) and on the milestone list. A
    // different list from the caller therefore reseeds the drafts and discards unsaved milestone
    // edits.
    val milestonesState = remember(initial?.id ?: "new", m) {
        // The constructor arguments are id, title, deadline, progress and start. Null dates become
        // empty strings, so every later check can treat "blank" as "no date".
        mutableStateOf(m.map { MilestoneDraft(it.id, it.title, it.deadline ?: "", it.progress.toInt(), it.start_date ?: "") })
    }
    var milestones by milestonesState
    // Micro-tasks pre-filled with the defaults when creating a fresh objective, empty when editing.
    val microTasksState = remember(initial?.id ?: "new") {
        // The shared default list is never mutated. Every edit in MicroTasksEditor builds a new
        // list with mapIndexed, filterIndexed or +.
        mutableStateOf(if (initial == null) DEFAULT_MICRO_TASKS else emptyList())
    }
    var microTasks by microTasksState

    val titleError = if (title.isBlank()) null else null
    // A blank deadline gives null here, so an objective may have no deadline at all.
    val deadlineError = validateDate(deadline)
    // Every milestone date must be blank or a valid YYYY-MM-DD, like the objective deadline.
    val msDeadlineErrors = milestones.any { validateDate(it.deadline) != null || validateDate(it.start) != null }
    // The dates are compared as strings. This matches date order because only values that passed
    // validateDate (fixed-width, zero-padded) reach the comparison. A missing or malformed date is
    // left to the format check above.
    val msStartAfterDeadline = milestones.any {
        val s = it.start.trim(); val e = it.deadline.trim()
        s.isNotBlank() && e.isNotBlank() && validateDate(s) == null && validateDate(e) == null && s > e
    }
    // A milestone must have a non-empty title.
    val msTitleErrors = milestones.any { it.title.isBlank() }
    // A milestone deadline must not be after the objective deadline.
    val objDeadlineNorm = deadline.trim()
    // This is checked only when the objective deadline is present and valid, so a blank objective
    // deadline puts no upper bound on milestones. Example: objective "…-06-30" and milestone
    // "…-07-01" in the same year compare greater, so save is disabled.
    val msAfterObjective = objDeadlineNorm.isNotBlank() && validateDate(objDeadlineNorm) == null &&
        milestones.any { val md = it.deadline.trim(); md.isNotBlank() && validateDate(md) == null && md > objDeadlineNorm }
    // Save needs a title that is non-empty after trim, so "   " keeps the button disabled. It also
    // needs every milestone check above to pass. Micro-task contents never block saving.
    val valid = title.trim().isNotEmpty() && deadlineError == null && !msDeadlineErrors && !msTitleErrors && !msStartAfterDeadline && !msAfterObjective

    // The default modifier gives a 480 dp wide, full-height panel. The form column inside takes
    // weight(1f) and scrolls on its own, so the header and footer stay fixed.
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
            // The weighted column takes the remaining width, which keeps the close button pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    if (isNew) "NOUVEL OBJECTIF" else "MODIFIER",
                    color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(2.dp))
                // In edit mode the header mirrors the live title as it is typed, falling back to
                // "Sans titre" while it is blank.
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
            // The message appears only for a non-empty, whitespace-only title. An empty title
            // shows no message but still disables save through valid.
            EditorTextField("Titre", title, { title = it }, placeholder = "Courir un marathon, lancer mon entreprise…",
                errorMessage = if (title.isNotEmpty() && title.isBlank()) "Le titre est obligatoire." else null)

            EditorTextField("Description", description, { description = it }, multiline = true,
                placeholder = "Boucler 42,2 km à Lyon, sous 4h, sans blessure.",
                hint = "Précis et concret, en une ou deux phrases.")

            EditorTextField("Motivation", motivation, { motivation = it }, multiline = true,
                placeholder = "Prouver que la régularité bat le talent.",
                hint = "Pourquoi ? — sera rappelé quand tu douteras.")

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Typed text is stored as is. Its validity is recomputed by validateDate on the
                // next recomposition.
                TeddDateField("Échéance", deadline, { deadline = it }, Modifier.weight(1f))
                EditorStatusSelect(status, { status = it }, Modifier.weight(1f))
            }

            // Category pills
            EditorCategorySelect(categories, categoryId, { categoryId = it })

            // Optional skill (skill-backed objective). Shown only when there are skills.
            if (skills.isNotEmpty()) {
                // The selection is read straight from the state holder. toggleSkill lets a second
                // tap on the selected skill clear it.
                EditorSkillSelect(skills, skillIdState.value, { toggleSkill(skillIdState, it) })
            }

            // Progress
            Column {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Progression", Modifier.weight(1f), color = TeddTokens.inkMuted,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text("Un jeton = 10 %", color = TeddTokens.inkMuted, fontSize = 11.sp)
                }
                // Whatever value the token control reports is stored unchanged. Clamping to 0..100
                // happens only at submit.
                TeddTokenProgress(progress, onChange = { progress = it })
            }

            // Micro-tasks, on creation only
            if (isNew) {
                // Only new objectives get this section.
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
            // Deleting is offered only for an existing objective.
            if (!isNew) {
                TeddButton(
                    "Supprimer", onDelete,
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md,
                    leadingIcon = ObjectiveEditorSingletons.deleteIcon13,
                )
            }
            // The weighted spacer pushes Cancel and Save to the right end of the footer.
            Spacer(Modifier.weight(1f))
            TeddButton(
                "Annuler", onClose,
                kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md,
            )
            // The state holders are passed rather than their values, so submit reads the values
            // current at click time. The button stays disabled until valid is true.
            TeddButton(
                onClick = {
                    submitObjectiveDraft(
                        onSave, initial, isNew, titleState, descriptionState, motivationState, deadlineState,
                        statusState, progressState, categoryIdState, skillIdState, milestonesState, microTasksState,
                    )
                },
                label = if (isNew) "Créer l'objectif" else "Enregistrer",
                kind = TeddButtonKind.Primary, size = TeddButtonSize.Md,
                enabled = valid,
                leadingIcon = ObjectiveEditorSingletons.confirmIcon,
            )
        }
    }
}

/**
 * The regex checks only the shape: four digits, two digits and two digits, separated by dashes and
 * anchored at both ends. Month and day ranges are checked in validateDate.
 */
private val DateRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")

// --- Milestones --------------------------------------------------------

@Composable
private fun MilestonesEditor(
    drafts: List<MilestoneDraft>,
    onChange: (List<MilestoneDraft>) -> Unit,
    objectiveDeadline: String?,
) {
    // Stateless list editor. It never changes drafts itself; every action builds a new list and
    // hands it to onChange, which the parent stores in its milestone state.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "ÉTAPES",
                modifier = Modifier.weight(1f),
                color = TeddTokens.inkMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
            )
            // Shows the live count of rows, including rows whose title is still empty.
            Text(
                "(${drafts.size})",
                modifier = Modifier.padding(end = 8.dp),
                color = TeddTokens.inkMuted,
                fontSize = 11.sp,
            )
            // The new draft has a null id and empty title and deadline, and takes constructor
            // defaults for the rest. Its empty title disables save until it is filled in or
            // removed.
            TeddButton(
                "Ajouter",
                onClick = {
                    onChange(
                        drafts + MilestoneDraft(null, "", ""),
                    )
                },
                kind = TeddButtonKind.Secondary,
                size = TeddButtonSize.Sm,
                leadingIcon = ObjectiveEditorSingletons.addIcon12,
            )
        }
        // With no milestones, an explanatory hint replaces the list.
        if (drafts.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Découpe ton objectif en étapes : une étape = une preuve mesurable, faite de micro-tâches.",
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are identified by list position. An edit replaces the element at idx, and a
                // removal keeps every other index, so later rows shift up and their displayed
                // numbers change.
                drafts.forEachIndexed { idx, draft ->
                    MilestoneRowEditor(
                        index = idx,
                        draft = draft,
                        objectiveDeadline = objectiveDeadline,
                        onChange = { updated ->
                            // Replace the edited milestone in place
                            onChange(drafts.toMutableList().also { it[idx] = updated })
                        },
                        onRemove = { onChange(drafts.filterIndexed { index, _ -> index != idx }) },
                    )
                }
            }
        }
    }
}

/**
 * A labelled text input with an optional hint on the right of the label, an optional red asterisk,
 * a placeholder, and an error line. Height and alignment depend on multiline.
 */
@Composable
private fun EditorTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    hint: String? = null,
    required: Boolean = false,
    multiline: Boolean = false,
    italic: Boolean = false,
    errorMessage: String? = null,
) {
    // An error only tints the border here. The message itself is drawn under the field.
    val hasError = errorMessage != null
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                Text(
                    label,
                    color = TeddTokens.inkMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (required) {
                    Text(" *", color = TeddTokens.danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            if (hint != null) {
                Text(hint, color = TeddTokens.inkMuted, fontSize = 11.sp)
            }
        }

        // A half-transparent danger colour marks the error border; otherwise the normal line
        // colour is used.
        val borderColor = if (hasError) TeddTokens.danger.copy(alpha = 0.5f) else TeddTokens.line
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightForField(multiline)
                .clip(RoundedCornerShape(TeddTokens.rSm))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                .border(1.dp, borderColor, RoundedCornerShape(TeddTokens.rSm))
                .padding(horizontal = 12.dp, vertical = if (multiline) 10.dp else 0.dp),
            contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart,
        ) {
            // Single-line mode is on only when multiline is false. Both modes sit in a box of
            // fixed height.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = TeddTokens.ink, fontSize = 13.sp, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal),
                singleLine = !multiline,
                cursorBrush = SolidColor(TeddTokens.limeStrong),
                decorationBox = { inner ->
                    // Placeholder is drawn under the input while the field is empty
                    Box(Modifier.fillMaxWidth()) {
                        // The placeholder is drawn first and the real field after it, so typed
                        // text sits above. It shows only for an empty value with a non-empty
                        // placeholder.
                        if (value.isEmpty() && !placeholder.isNullOrEmpty()) {
                            Text(placeholder, color = TeddTokens.inkMuted, fontSize = 13.sp, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal)
                        }
                        inner()
                    }
                },
            )
        }

        if (errorMessage != null) {
            Text(
                errorMessage,
                modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                color = TeddTokens.danger,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Multiline fields are a fixed 72 dp and single-line fields 36 dp. The caller adds 10 dp vertical
 * padding only in the multiline case and centres single-line content.
 */
private fun Modifier.heightForField(multiline: Boolean): Modifier = if (multiline) {
    this.then(Modifier.height(72.dp))
} else {
    this.then(Modifier.height(36.dp))
}

/** Une ligne de jalon éditable : titre + dates. */
@Composable
private fun MilestoneRowEditor(
    index: Int,
    draft: MilestoneDraft,
    objectiveDeadline: String?,
    onChange: (MilestoneDraft) -> Unit,
    onRemove: () -> Unit,
) {
    // The border turns red only for a title that is non-empty but blank. A fresh empty row stays
    // neutral even though it still blocks save.
    val titleInvalid = draft.title.isBlank()
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TeddTokens.surface, shape)
            .border(
                1.dp,
                if (titleInvalid && draft.title.isNotEmpty()) {
                    TeddTokens.danger.copy(alpha = 0.40f)
                } else TeddTokens.line,
                shape,
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Ligne 1 : index, titre, supprimer.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(TeddTokens.rXs))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rXs)),
                contentAlignment = Alignment.Center,
            ) {
                // Displayed numbers are one-based, so index 0 shows "1".
                Text(
                    "${index + 1}",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The title field is a single line, 32 dp high, filling the space between the number
            // badge and the delete button.
            Box(modifier = Modifier.weight(1f).height(32.dp), contentAlignment = Alignment.CenterStart) {
                BasicTextField(
                    value = draft.title,
                    onValueChange = { v -> onChange(draft.copy(title = v)) },
                    textStyle = TextStyle(
                        color = TeddTokens.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (draft.title.isEmpty()) {
                                Text(
                                    "Titre du jalon…",
                                    color = TeddTokens.inkSoft,
                                    fontSize = 14.sp,
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            // Removes this row through the parent, which rebuilds the list without this index.
            TeddIconButton(
                onClick = onRemove,
                size = 30.dp,
                icon = ObjectiveEditorSingletons.deleteIcon13,
            )
        }
        // Ligne 2 : dates.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The start is bounded by the milestone deadline when valid, else by the objective deadline.
            val deadlineTrimmed = draft.deadline.trim()
            // Only strings that pass validateDate, or null, are passed as bounds. The objective
            // deadline reaching this row is itself already null unless it is valid.
            TeddDateField(
                label = null,
                value = draft.start,
                onValueChange = { v -> onChange(draft.copy(start = v)) },
                modifier = Modifier.weight(1f),
                placeholder = "Début",
                height = 36.dp,
                maxDate = deadlineTrimmed.takeIf { it.isNotBlank() && validateDate(it) == null }
                    ?: objectiveDeadline,
            )
            // The deadline is bounded by the objective deadline and, when valid, by the start.
            val startTrimmed = draft.start.trim()
            // The bounds mirror the checks in ObjectiveEditor. A valid start becomes the minimum
            // and the valid objective deadline the maximum, for example a start of "…-03-10" rules
            // out earlier deadlines.
            TeddDateField(
                label = null,
                value = draft.deadline,
                onValueChange = { v -> onChange(draft.copy(deadline = v)) },
                modifier = Modifier.weight(1f),
                placeholder = "Échéance",
                height = 36.dp,
                maxDate = objectiveDeadline,
                minDate = startTrimmed.takeIf { it.isNotBlank() && validateDate(it) == null },
            )
        }
    }
}

/** Category chips shown inside the editor's category flow row. */
@Composable
private fun FlowRowScope.editorCategorySelectChips(
    categories: List<Category>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    categories.forEach { c ->
        // Falls back to the accent colour when the stored hex value can't be parsed.
        val color = runCatching { Color(parseHexColor(c.color)) }.getOrElse { TeddTokens.limeStrong }
        val selected = c.id == selectedId
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(TeddTokens.rFull))
                .background(if (selected) color.copy(alpha = 0.1f) else TeddTokens.surface, RoundedCornerShape(TeddTokens.rFull))
                .border(1.dp, if (selected) color else TeddTokens.line, RoundedCornerShape(TeddTokens.rFull))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(c.id) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(color))
            Text(
                c.name,
                color = if (selected) color else TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

// ─── Milestone rows ─────────────────────────────────────────────────
private fun milestoneTitleChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(title = text)) }

@Composable
private fun milestoneRowEditorInner(draft: MilestoneDraft, inner: @Composable () -> Unit) {
                if (draft.title.isEmpty()) {
                    Text("Ce que cette étape prouve…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
                }
                inner()
            }

private fun milestoneProofChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(title = text)) }

private fun milestoneDateChanged(onChange: (MilestoneDraft) -> Unit, draft: MilestoneDraft, text: String) { onChange(draft.copy(deadline = text)) }

// The micro-task drafts editor, with its empty-title hint.
@Composable
private fun MicroTasksEditor(drafts: List<MicroTaskDraft>, onChange: (List<MicroTaskDraft>) -> Unit) {
    // Stateless editor over the micro-task drafts. Each edit calls onChange with a new list in
    // which only the element at idx differs.
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Actions ", style = TeddType.label, fontWeight = FontWeight.SemiBold)
            Text("(optionnel, mais ça aide à commencer)", color = TeddTokens.inkSubtle, style = TeddType.labelSmall)
        }
        // Rows are tied to their position in the list, just like milestone rows.
        drafts.forEachIndexed { idx, d ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2),
            ) {
                // An empty bordered circle drawn before each title; it has no click handler.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, TeddTokens.border, CircleShape)
                )
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = d.title,
                        onValueChange = { v ->
                            onChange(drafts.mapIndexed { i, x -> if (i == idx) x.copy(title = v) else x })
                        },
                        singleLine = true,
                        textStyle = TextStyle(color = TeddTokens.ink, fontSize = 14.sp),
                        cursorBrush = SolidColor(TeddTokens.limeStrong),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            // Placeholder while the title is still empty
                            if (d.title.isEmpty()) Text("Un premier pas de 5 à 10 minutes…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                // Shared setter that replaces only this row's minutes. Null means the row has no
                // duration.
                val onMinutes: (Int?) -> Unit = { m ->
                    onChange(drafts.mapIndexed { i, x -> if (i == idx) x.copy(minutes = m) else x })
                }
                // Input parsing: an empty string gives null. Otherwise only digits are kept, at
                // most three, then toIntOrNull. Examples: "12a5" becomes "125", which is 125;
                // "4567" becomes 456; "abc" filters to "" and gives null. The largest possible
                // value is 999.
                BasicTextField(
                    value = d.minutes?.toString() ?: "",
                    onValueChange = { v ->
                        onMinutes(if (v.isEmpty()) null else v.filter { c -> c.isDigit() }.take(3).toIntOrNull())
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = TeddTokens.inkMuted, fontSize = 12.sp, textAlign = TextAlign.Right),
                    modifier = Modifier.width(44.dp),
                )
                Text("min", color = TeddTokens.inkSubtle, style = TeddType.labelSmall)
                // A 28 dp circular tap target that drops this row by index.
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { onChange(drafts.filterIndexed { i, _ -> i != idx }) },
                    contentAlignment = Alignment.Center,
                ) {
                    TeddIcon(TeddIcons.Sym.X, size = 12.dp, tint = TeddTokens.inkSubtle, strokeWidth = 2.4.dp)
                }
            }
        }
        // New rows start with an empty title and 10 minutes. Rows whose titles are still blank at
        // submit are dropped, so empty rows are never saved.
        Row(
            Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(TeddTokens.rMd))
                .clickable { onChange(drafts + MicroTaskDraft("", 10)) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TeddIcon(TeddIcons.Sym.Plus, size = 14.dp, tint = TeddTokens.limeStrong, strokeWidth = 2.4.dp)
            Text("Ajouter une action", color = TeddTokens.limeStrong, style = TeddType.label, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Segmented control that lets the user pick an objective's status from four options.
@Composable
private fun EditorStatusSelect(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each pair is (stored key, displayed label). Only the key is passed to onValueChange. A value
    // that matches no key leaves every segment unhighlighted.
    val options = listOf("draft" to "Brouillon", "active" to "Actif", "done" to "Terminé", "abandoned" to "Abandonné")
    Column(modifier) {
        Text("Statut", color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm)).padding(3.dp),
        ) {
            options.forEach { (key, label) ->
                val active = value == key
                // Each of the four segments gets equal width. Only the active one gets the raised
                // surface background and the stronger text.
                Box(
                    Modifier.weight(1f).height(30.dp).clip(RoundedCornerShape(TeddTokens.rXs))
                        .then(if (active) Modifier.background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rXs)) else Modifier)
                        .clickable(remember { MutableInteractionSource() }, indication = null) { onValueChange(key) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (active) TeddTokens.ink else TeddTokens.inkMuted, fontSize = 11.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Chips for every category; tapping one picks it.
 */
@Composable
private fun EditorCategorySelect(
    categories: List<Category>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Uses Material FilterChip for each category. A null selectedId leaves every chip unselected.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Catégorie",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tapping a chip reports its id even when it is already selected, so a category cannot
            // be cleared from here.
            categories.forEach { c ->
                FilterChip(
                    selected = c.id == selectedId,
                    onClick = { onSelect(c.id) },
                    label = { Text(c.name, maxLines = 1) },
                )
            }
        }
    }
}

/**
 * Removes every leading '#', parses the rest as base-16 and forces the top byte to 0xFF. Example:
 * "#12AB34" gives 0x12AB34, which becomes 0xFF12AB34. An empty or non-hex string throws, which the
 * runCatching in callers turns into the accent colour.
 */
private fun parseHexColor(hex: String): Long {
    val clean = hex.trimStart('#')
    val value = clean.toLong(16)
    // Force full alpha on the parsed RGB value (ARGB encoding for Compose)
    return 0xFF000000L or value
}


/**
 * Returns an error message when the string is not a valid yyyy-MM-dd date, or null when it
 * is valid or blank.
 */
fun validateDate(value: String): String? {
    // A blank value counts as "no date" and is accepted, so callers treat optional dates
    // uniformly.
    if (value.isBlank()) return null
    // The regex runs on the trimmed value, so surrounding spaces do not cause a format error.
    if (!DateRegex.matches(value.trim())) {
        return "Format attendu : AAAA-MM-JJ"
    }
    // The regex guarantees exactly three dash-separated parts here.
    val parts = value.trim().split("-")
    val month = parts[1].toIntOrNull() ?: return "Mois invalide."
    val day = parts[2].toIntOrNull() ?: return "Jour invalide."
    // Only the ranges are checked. A month part of "13" gives "Mois invalide (1-12).", a day part
    // of "00" gives "Jour invalide (1-31).", and the year is any four digits.
    if (month !in 1..12) return "Mois invalide (1-12)."
    if (day !in 1..31) return "Jour invalide (1-31)."
    return null
}

@Composable
private fun EditorSkillSelect(
    skills: List<Skill>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // A label, a one-line explanation, then one chip per skill in a wrapping row.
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
            // Each chip is tinted with its skill's own colour, and selection is matched by id.
            skills.forEach { s ->
                EditorChip(s.name, selectedId == s.id, s.color) { onSelect(s.id) }
            }
        }
    }
}

private fun onTitleChange(title: MutableState<String>, it: String): Unit {
    return setTitle(title, it)
}

private fun onDescriptionChange(description: MutableState<String>, it: String): Unit {
    return setDescription(description, it)
}

private fun onMotivationChange(motivation: MutableState<String>, it: String): Unit {
    return setMotivation(motivation, it)
}

private fun onDeadlineChange(deadline: MutableState<String>, it: String): Unit {
    return setDeadline(deadline, it)
}

private fun onStatusChange(status: MutableState<String>, it: String): Unit {
    return setStatus(status, it)
}

private fun onCategoryIdChange(categoryId: MutableState<String?>, it: String): Unit {
    return setCategoryId(categoryId, it)
}

// Selecting the already selected skill clears the selection.
private fun toggleSkill(skillId: MutableState<String?>, it: String): Unit {
    // Example: with "s1" selected, a tap on "s1" stores null and a tap on "s2" stores "s2".
    return setSkillId(skillId, if (skillIdOf(skillId) == it) null else it)
}

private fun onProgressChange(progress: MutableState<Int>, it: Int): Unit {
    return setProgress(progress, it)
}

private fun onMicroTasksChange(microTasks: MutableState<List<MicroTaskDraft>>, it: List<MicroTaskDraft>): Unit {
    return setMicroTasks(microTasks, it)
}

private fun onMilestoneDraftsChange(milestoneDrafts: MutableState<List<MilestoneDraft>>, it: List<MilestoneDraft>): Unit {
    return setMilestoneDrafts(milestoneDrafts, it)
}

private fun submitObjectiveDraft(
    onSave: (ObjectiveDraft) -> Unit,
    initial: Objective?,
    isNew: Boolean,
    title: MutableState<String>,
    description: MutableState<String>,
    motivation: MutableState<String>,
    deadline: MutableState<String>,
    status: MutableState<String>,
    progress: MutableState<Int>,
    categoryId: MutableState<String?>,
    skillId: MutableState<String?>,
    milestoneDrafts: MutableState<List<MilestoneDraft>>,
    microTasks: MutableState<List<MicroTaskDraft>>,
): Unit {
    // Every text field is trimmed before saving, so leading and trailing spaces never reach
    // onSave.
    val cleanTitle = titleOf(title).trim()
    val cleanDescription = descriptionOf(description).trim()
    val cleanMotivation = motivationOf(motivation).trim()
    // For a blank deadline, take(4) is "" and toLongOrNull is null, so the year falls back as the
    // next comment describes.
    val cleanDeadline = deadlineOf(deadline).trim()
    // Year comes from the deadline's first four characters, else the existing objective, else the current year.
    val deadlineYear = cleanDeadline.take(4).toLongOrNull()
        ?: initial?.year
        ?: OBJ_CURRENT_YEAR
    val selectedStatus = statusOf(status)
    // Example: 120 is saved as 100 and -5 as 0.
    val selectedProgress = progressOf(progress).coerceIn(0, 100)
    val selectedCategoryId = categoryIdOf(categoryId)
    val selectedSkillId = skillIdOf(skillId)
    // Milestones keep their id and progress and have only their text trimmed. No blank-title
    // filtering is needed because save stays disabled while any title is blank.
    val editorMilestones = milestoneDraftsOf(milestoneDrafts).map { milestone ->
        milestone.copy(
            title = milestone.title.trim(),
            deadline = milestone.deadline.trim(),
            start = milestone.start.trim()
        )
    }
    // Only created objectives send micro-tasks. Titles are trimmed and blank ones dropped, so ["
    // Lire ", "  "] becomes ["Lire"]. Minutes, including null, pass through unchanged.
    val createdMicroTasks = if (isNew) {
        microTasksOf(microTasks)
            .map { microTask -> microTask.copy(title = microTask.title.trim()) }
            .filter { microTask -> microTask.title.isNotEmpty() }
    } else {
        emptyList()
    }
    // The arguments are positional, so their order must match ObjectiveDraft's parameter order.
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

/**
 * This getter and the helpers below only read or write a state holder's value. Reading through
 * them at call time is what gives submit and toggleSkill the latest values.
 */
private fun titleOf(title: MutableState<String>): String {
    return title.value
}

private fun setTitle(title: MutableState<String>, s: String) {
    title.value = s
}

private fun descriptionOf(description: MutableState<String>): String {
    return description.value
}

private fun setDescription(description: MutableState<String>, s: String) { description.value = s }
private fun motivationOf(motivation: MutableState<String>): String = motivation.value
private fun setMotivation(motivation: MutableState<String>, s: String) { motivation.value = s }
private fun deadlineOf(deadline: MutableState<String>): String = deadline.value
private fun setDeadline(deadline: MutableState<String>, s: String) { deadline.value = s }
private fun statusOf(status: MutableState<String>): String = status.value
private fun setStatus(status: MutableState<String>, s: String) { status.value = s }
private fun progressOf(progress: MutableState<Int>): Int = progress.value
private fun setProgress(progress: MutableState<Int>, v: Int) { progress.value = v }
private fun categoryIdOf(categoryId: MutableState<String?>): String? = categoryId.value
private fun setCategoryId(categoryId: MutableState<String?>, s: String) { categoryId.value = s }
private fun skillIdOf(skillId: MutableState<String?>): String? = skillId.value
private fun setSkillId(skillId: MutableState<String?>, s: String?) { skillId.value = s }
private fun microTasksOf(microTasks: MutableState<List<MicroTaskDraft>>): List<MicroTaskDraft> = microTasks.value
private fun setMicroTasks(microTasks: MutableState<List<MicroTaskDraft>>, v: List<MicroTaskDraft>) { microTasks.value = v }
private fun milestoneDraftsOf(milestoneDrafts: MutableState<List<MilestoneDraft>>): List<MilestoneDraft> = milestoneDrafts.value
private fun setMilestoneDrafts(milestoneDrafts: MutableState<List<MilestoneDraft>>, v: List<MilestoneDraft>) { milestoneDrafts.value = v }


/** A selectable chip tinted with [colorHex]; tapping it reports the click. */
@Composable
private fun EditorChip(label: String, selected: Boolean, colorHex: String, onClick: () -> Unit) {
    // Falls back to the lime accent when the skill color can't be parsed
    val c = runCatching { Color(parseHexColor(colorHex)) }.getOrElse { TeddTokens.limeStrong }
    // A selected chip gets a 12 % tint of its colour and coloured semibold text. An unselected
    // chip uses the sunken surface with normal ink. The chip has no border and no ripple.
    Row(
        Modifier
            .clip(RoundedCornerShape(TeddTokens.rFull))
            .background(if (selected) c.copy(alpha = 0.12f) else TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rFull))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (selected) c else TeddTokens.ink, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
    }
}
