/*
 * Draws the Skills screen from a SkillsModel, reading its state and writing back only by assigning
 * its fields or calling its methods; the only local state is the per-dialog text held while a
 * dialog is open. SkillsView picks one of three layouts: the full-screen assistant when a skill id
 * is set for it, a single scrolling column when compact, or a list column beside a detail column.
 * Each dialog is opened by a model field (creating, editing, pasteOpen, languageFor,
 * convertingSkill) and closed by clearing it. A parcours import runs in two steps: text from the
 * clipboard or a file goes to readParcours, then the dialog shows pendingImport or importErrors
 * until confirmImport or cancelImport.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valriza.db.Skill
import com.valriza.db.Task
import kotlinx.coroutines.launch
import org.dortador.project.parcours.ParcoursFilePicker
import org.dortador.project.server.LocalServerSession
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section

/** Minutes shown as hours, to the tenth rounded up ("1,5 h"). */
fun formatHours(minutes: Int): String = SkillDeadline.formatHours(minutes / 60.0)

/** The deadline label, tinted by its tone. */
@Composable
fun DeadlineText(label: DeadlineLabel) {
    // The when is used as an expression with no else branch, so it must cover every DeadlineTone;
    // a new tone will not compile until it gets a color here.
    Text(
        label.text,
        color = when (label.tone) {
            DeadlineTone.Past -> TeddTokens.danger
            DeadlineTone.Soon -> TeddTokens.warning
            DeadlineTone.Calm -> TeddTokens.inkSubtle
        },
        style = TeddType.caption,
    )
}

/**
 * The body of the Skills screen: the skill list (search, tags, archived) beside the selected
 * skill (its hours, parcours, objectives, resources and search), or the overview; the assistant
 * takes the whole view while it is open. The dialogs (edit, import, language, mind map) float
 * above.
 */
@Composable
fun SkillsView(
    m: SkillsModel,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onNavigate: (Section) -> Unit = {},
    onStartFocus: (Task, Int) -> Unit = { _, _ -> },
) {
    // assistantFor holds only an id, resolved against the current skills list; if no skill has
    // that id, the result is null and the normal layout is drawn.
    val assistantSkill = m.assistantFor?.let { id -> m.skills.find { it.id == id } }
    Box(modifier.fillMaxSize().background(TeddTokens.bg)) {
        // The assistant replaces both the list and the detail, but the dialogs below are outside
        // this if chain, so they still draw above it.
        if (assistantSkill != null) {
            AssistantScreen(m.repositories, assistantSkill.id, assistantSkill.name, compact, onClose = { m.assistantFor = null })
        } else if (compact) {
            // In compact mode one column scrolls as a whole and shows either the list with the
            // overview or a back button with the detail, never both.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                SkillsToolbar(m, compact)
                // The overview is also shown when nothing is selected, so the else branch runs
                // only after m.selected was found non-null here, which the !! below relies on.
                if (m.overview || m.selected == null) {
                    SkillList(m)
                    // Choosing a skill from the overview sets both fields, the same pair SkillRow
                    // sets, so the detail opens on that skill.
                    SkillsOverview(m, onSelect = { m.selectedId = it; m.overview = false })
                } else {
                    // Going back only turns the overview on; selectedId is kept, so "Détail" in
                    // the toolbar returns to the same skill.
                    TeddButton("Toutes les compétences", { m.overview = true }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "arrow-left")
                    SkillDetail(m, m.selected!!, compact, onNavigate, onStartFocus)
                }
            }
        } else {
            // Wide mode: a fixed 300dp list column and a detail column that takes the remaining
            // width through weight, each scrolling on its own with its own scroll state.
            Row(Modifier.fillMaxSize()) {
                Column(
                    Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SkillsToolbar(m, compact)
                    SkillList(m)
                }
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Reading m.selected once into a local lets the null check smart-cast st, so
                    // no !! is needed here.
                    val st = m.selected
                    if (m.overview || st == null) SkillsOverview(m, onSelect = { m.selectedId = it; m.overview = false })
                    else SkillDetail(m, st, compact, onNavigate, onStartFocus)
                }
            }
        }
        // Placed last inside the Box, after whichever layout was chosen.
        SkillsDialogs(m, onNavigate)
    }
}

/** Search, new skill, overview and parcours import (clipboard or JSON file). */
@Composable
private fun SkillsToolbar(m: SkillsModel, compact: Boolean) {
    // The clipboard manager and the coroutine scope are taken during composition so the click
    // lambdas below can use them later.
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("COMPÉTENCES · ${m.inPlayCount}", style = TeddType.overline, color = TeddTokens.inkMuted)
        TeddField("Rechercher", m.search, { m.search = it }, placeholder = "Nom, intention, étiquette")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TeddButton("Nouvelle", { m.creating = true }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, icon = "plus")
            TeddButton(if (m.overview) "Détail" else "Vue d'ensemble", { m.overview = !m.overview }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The paste dialog opens with the clipboard text already read.
            TeddButton("Coller un parcours", {
                // readParcours runs only when the clipboard holds text; with an empty clipboard
                // the dialog still opens and shows whatever import state the model already has.
                clipboard.getText()?.text?.let { m.readParcours(it) }
                m.pasteOpen = true
            }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            // The file button exists only when ParcoursFilePicker.pick is non-null.
            ParcoursFilePicker.pick?.let { pick ->
                TeddButton("Fichier JSON", {
                    // loadParcours is awaited before pasteOpen is set, so the dialog opens only
                    // after the file has been read; the scope is tied to this composable and is
                    // cancelled when it leaves composition.
                    scope.launch {
                        loadParcours(pick, m)
                        m.pasteOpen = true
                    }
                }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            }
        }
        if (m.allTags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first 3 tags (compact) or 4 tags (wide) get a filter button; any
                // further tags have none.
                m.allTags.take(if (compact) 3 else 4).forEach { tag ->
                    TeddButton(
                        "$tag · ${m.tagCount(tag)}",
                        { m.tagFilter = if (m.tagFilter == tag) null else tag },
                        kind = if (m.tagFilter == tag) TeddButtonKind.Secondary else TeddButtonKind.Ghost,
                        size = TeddButtonSize.Sm,
                    )
                }
            }
        }
    }
}

@Composable
private fun SkillList(m: SkillsModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // byFamily groups the visible skills; each group draws an overline with the family name,
        // then one row per skill.
        m.byFamily(m.visible).forEach { (family, list) ->
            Text(family.uppercase(), style = TeddType.overline, color = TeddTokens.inkSubtle)
            list.forEach { st -> SkillRow(m, st) }
        }
        // The empty message depends only on the visible list, so the archived section below can
        // still appear under it.
        if (m.visible.isEmpty()) {
            Text("Aucune compétence pour l'instant.", style = TeddType.body, color = TeddTokens.inkMuted)
        }
        // The archived header appears only when at least one skill is archived; clicking it flips
        // showArchived, and the ▾/▸ prefix shows which state is current.
        if (m.archivedCount > 0) {
            Text(
                (if (m.showArchived) "▾ " else "▸ ") + "Archivées · ${m.archivedCount}",
                style = TeddType.caption, color = TeddTokens.inkMuted,
                modifier = Modifier.clickable { m.showArchived = !m.showArchived },
            )
            if (m.showArchived) m.archived.forEach { st -> SkillRow(m, st) }
        }
    }
}

@Composable
private fun SkillRow(m: SkillsModel, st: SkillStats) {
    // A row is highlighted only when it is the selected skill and the detail is showing; in the
    // overview no row is highlighted.
    val selected = m.selected?.skill?.id == st.skill.id && !m.overview
    val shape = RoundedCornerShape(TeddTokens.rMd)
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.bg, shape)
            .clickable { m.selectedId = st.skill.id; m.overview = false }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank icon name falls back to "trend", the same default the editor dialog gives a new
        // skill.
        TeddIcon(st.skill.icon.ifBlank { "trend" }, size = 14.dp, color = TeddTokens.inkMuted)
        Text(st.skill.name, Modifier.weight(1f), style = TeddType.body, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // pinned is stored as a Long flag, and any nonzero value counts as pinned, as in the pin
        // button of the detail.
        if (st.skill.pinned != 0L) TeddIcon("pin", size = 12.dp, color = TeddTokens.inkSubtle)
        // formatHours divides by 60.0, not 60, so 90 minutes become 1.5 hours instead of the
        // integer 1 before formatting.
        Text(formatHours(st.minutes), style = TeddType.caption, color = TeddTokens.inkMuted)
    }
}

/** One skill: header and actions, hours, parcours, objectives, resources and the text search. */
@Composable
private fun SkillDetail(
    m: SkillsModel,
    st: SkillStats,
    compact: Boolean,
    onNavigate: (Section) -> Unit,
    onStartFocus: (Task, Int) -> Unit,
) {
    val skill = st.skill
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(skill.name, Modifier.weight(1f), style = TeddType.title1, color = TeddTokens.ink)
            // Setting editing opens SkillEditorDialog through SkillsDialogs, filled with this
            // skill's values.
            TeddButton("Modifier", { m.editing = skill }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "edit")
        }
        // The intention line appears only when it is non-null and not blank.
        skill.intention?.takeIf { it.isNotBlank() }?.let { Text(it, style = TeddType.bodyLg, color = TeddTokens.inkMuted) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The logged minutes are shown in hours beside the target, which is stored in whole
            // hours.
            Text("${formatHours(st.minutes)} / ${skill.target_hours} h", style = TeddType.heading, color = TeddTokens.ink)
            Text("${st.tokensToTarget} %", style = TeddType.caption, color = TeddTokens.inkMuted)
            st.tier?.let { Text(it.label, style = TeddType.caption, color = TeddTokens.inkMuted) }
            // fromCore chooses which label tells where the hour count came from.
            Text(if (st.fromCore) "heures du cœur" else "heures des sessions", style = TeddType.caption, color = TeddTokens.inkSubtle)
            // A null label from SkillDeadline.label draws no deadline text.
            SkillDeadline.label(skill.deadline)?.let { DeadlineText(it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Setting assistantFor makes SkillsView show the assistant over the whole view on the
            // next composition.
            TeddButton("Assistant", { m.assistantFor = skill.id }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm, icon = "spark")
            // The button labels follow the stored flags, so the same button pins or unpins, and
            // the next one archives or unarchives.
            TeddButton(if (skill.pinned != 0L) "Désépingler" else "Épingler", { m.togglePinned(skill) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            TeddButton(if (skill.archived != 0L) "Désarchiver" else "Archiver", { m.toggleArchived(skill) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            TeddButton("Supprimer", { m.delete(skill) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "trash")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // hasMap decides the first button's label and whether the update button is shown at
            // all.
            val hasMap = m.mindMapsOf(skill.id).isNotEmpty()
            // openMap records the map id through NavIntent, then switches to the MindMaps section;
            // both the open and the convert paths use it.
            val openMap: (String) -> Unit = { id -> NavIntent.openMindMap(id); onNavigate(Section.MindMaps) }
            TeddButton(if (hasMap) "Carte mentale" else "Faire une carte mentale", { m.openOrConvertMindMap(skill, openMap) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm, icon = "mindmap")
            // The update callback passes on only the id; its second argument is ignored.
            if (hasMap) TeddButton("Mettre à jour la carte", { m.updateMindMap(skill) { id, _ -> openMap(id) } }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            TeddButton("Phrase en langue", { m.languageFor = skill }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
        // lastAttempt is shown on whichever skill is open, while the import summary below is shown
        // only for the skill it went into.
        m.lastAttempt?.let { Text("Dernière phrase : « $it »", style = TeddType.caption, color = TeddTokens.inkMuted) }
        m.lastImport?.takeIf { it.skillId == skill.id }?.let { r ->
            Text(
                "Parcours importé : ${r.steps} étapes, ${r.objectives} objectifs, ${r.tasks} tâches, ${r.projects} projets.",
                style = TeddType.caption, color = TeddTokens.inkMuted,
            )
        }
        ParcoursSection(st, m, compact, onStartFocus)
        SkillObjectives(m, skill, onStartFocus)
        ResourcesSection(rememberResourcesModel(m.resourceRepo, skill.id, LocalServerSession.current), compact)
        SkillSearchSection(st, m, compact)
    }
}

/** Objectives tagged to the skill (untag, open the tasks) and the others, to tag. */
@Composable
private fun SkillObjectives(m: SkillsModel, skill: Skill, onStartFocus: (Task, Int) -> Unit) {
    // Keyed on skill.id, so opening another skill closes the attach list.
    var tagging by remember(skill.id) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("OBJECTIFS", Modifier.weight(1f), style = TeddType.overline, color = TeddTokens.inkMuted)
            TeddButton(if (tagging) "Fermer" else "Rattacher", { tagging = !tagging }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
        // Only objectives tied to this skill and to no parcours step are listed here; any
        // objective with a step_id is left out.
        val linked = m.objectives.filter { it.skill_id == skill.id && it.step_id == null }
        linked.forEach { o ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title toggles the ▾/▸ open state through the one-argument
                    // toggleObjective, while "Détacher" and the attach list call the two-argument
                    // form with null or this skill's id.
                    Text(
                        (if (o.id in m.openObjectives) "▾ " else "▸ ") + o.title,
                        Modifier.weight(1f).clickable { m.toggleObjective(o.id) },
                        style = TeddType.body, color = TeddTokens.ink,
                    )
                    TeddButton("Détacher", { m.toggleObjective(o.id, null) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                }
                if (o.id in m.openObjectives) {
                    // Tasks of the objective's milestones come first, in milestone order, followed
                    // by tasks attached directly to the objective.
                    val tasks = m.milestonesOf(o.id).flatMap { m.tasksOf(it.id) } + m.tasksOf(o.id)
                    tasks.forEach { t -> TaskLine(m, t, onStartFocus) }
                }
            }
        }
        if (tagging) {
            // Every objective not tied to this skill is offered, including those tied to another
            // skill, and clicking one passes this skill's id for it.
            m.objectives.filter { it.skill_id != skill.id }.forEach { o ->
                Text(
                    "+ ${o.title}",
                    Modifier.clickable { m.toggleObjective(o.id, skill.id) }.padding(start = 8.dp),
                    style = TeddType.body, color = TeddTokens.inkMuted,
                )
            }
        }
    }
}

/** A task: tick box, title, estimate and the focus button. */
@Composable
internal fun TaskLine(m: SkillsModel, t: Task, onStartFocus: (Task, Int) -> Unit) {
    val done = m.isDone(t)
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The tick box is the only click target for changing the task's done state; the title is
        // not clickable.
        Text(if (done) "☑" else "☐", Modifier.clickable { m.toggleTask(t) }, style = TeddType.body, color = TeddTokens.ink)
        Text(t.title, Modifier.weight(1f), style = TeddType.body, color = if (done) TeddTokens.inkMuted else TeddTokens.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        t.estimated_minutes?.let { Text("$it min", style = TeddType.caption, color = TeddTokens.inkSubtle) }
        // Focus is offered only for unfinished tasks and starts with the estimate, or 25 minutes
        // when there is none, converted from Long to Int.
        if (!done) TeddButton("Focus", { onStartFocus(t, (t.estimated_minutes ?: 25L).toInt()) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "focus")
    }
}

/** Shared frame of the screen's dialogs. */
@Composable
internal fun SkillsDialogFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Dismissing by clicking outside or pressing back calls the same onClose as the dialog's own
    // buttons.
    Dialog(onDismissRequest = onClose) {
        // The outer padding(16.dp) comes before the background, so it leaves a margin around the
        // card; the padding(24.dp) after verticalScroll pads the content inside the scrolling
        // area; width is capped at 560dp and height at 720dp.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp).heightIn(max = 720.dp)
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

@Composable
private fun SkillsDialogs(m: SkillsModel, onNavigate: (Section) -> Unit) {
    // One editor serves both cases: editing non-null means edit that skill, and creating with
    // editing null means a new one.
    if (m.creating || m.editing != null) SkillEditorDialog(m, m.editing)
    if (m.pasteOpen) ParcoursImportDialog(m)
    m.languageFor?.let { LanguageDialog(m, it) }
    m.convertingSkill?.let { skill ->
        SkillsDialogFrame({ m.convertingSkill = null }) {
            Text("Carte mentale de « ${skill.name} »", style = TeddType.title2, color = TeddTokens.ink)
            Text(
                m.convertPreview.entries.joinToString(" · ") { "${it.value} ${it.key}" }.ifBlank { "La compétence seule." },
                style = TeddType.body, color = TeddTokens.inkMuted,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TeddButton("Créer la carte", {
                    // After creation it opens the new map the same way openMap does in the detail.
                    m.convertMindMap(skill) { id -> NavIntent.openMindMap(id); onNavigate(Section.MindMaps) }
                }, kind = TeddButtonKind.Primary)
                TeddButton("Annuler", { m.convertingSkill = null }, kind = TeddButtonKind.Ghost)
            }
        }
    }
}

@Composable
private fun SkillEditorDialog(m: SkillsModel, existing: Skill?) {
    // Closing clears both flags, because either one alone would keep the editor open.
    val close = { m.creating = false; m.editing = null }
    // Every field is remembered with existing as its key, so switching from creating to editing,
    // or to another skill, reloads the fields instead of keeping earlier typing.
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var intention by remember(existing) { mutableStateOf(existing?.intention ?: "") }
    var color by remember(existing) { mutableStateOf(existing?.color ?: "#C6F432") }
    var icon by remember(existing) { mutableStateOf(existing?.icon ?: "trend") }
    // Hours are edited as text and default to "100" for a new skill.
    var hours by remember(existing) { mutableStateOf((existing?.target_hours ?: 100L).toString()) }
    var tags by remember(existing) { mutableStateOf(existing?.tags ?: "") }
    var deadline by remember(existing) { mutableStateOf(existing?.deadline ?: "") }
    SkillsDialogFrame(close) {
        Text(if (existing == null) "Nouvelle compétence" else "Modifier la compétence", style = TeddType.title2, color = TeddTokens.ink)
        TeddField("Nom", name, { name = it })
        TeddField("Intention", intention, { intention = it }, singleLine = false)
        // Non-digits are dropped as they are typed, so the text holds only digits and is empty
        // when cleared.
        TeddField("Heures visées", hours, { hours = it.filter(Char::isDigit) })
        TeddField("Étiquettes", tags, { tags = it }, placeholder = "séparées par des virgules")
        TeddField("Échéance", deadline, { deadline = it }, placeholder = "AAAA-MM-JJ")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TeddField("Couleur", color, { color = it }, modifier = Modifier.weight(1f))
            TeddField("Icône", icon, { icon = it }, modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Name, intention, color and icon are trimmed, tags are parsed and joined again, and a
            // blank deadline is saved as null.
            TeddButton("Enregistrer", {
                m.save(
                    existing, name.trim(), intention.trim(), color.trim(), icon.trim(),
                    hours.toLongOrNull() ?: 0L, joinTags(parseTags(tags)), deadline.trim().ifBlank { null },
                )
            }, kind = TeddButtonKind.Primary, enabled = name.isNotBlank(), modifier = Modifier.weight(1f))
            TeddButton("Annuler", close, kind = TeddButtonKind.Ghost)
        }
    }
}

/** The parcours read from the clipboard or a file: its errors, or its outline and where it goes. */
@Composable
private fun ParcoursImportDialog(m: SkillsModel) {
    // Closing also cancels the pending import, so a plan that was read but not confirmed is
    // dropped.
    val close = { m.pasteOpen = false; m.cancelImport() }
    val clipboard = LocalClipboardManager.current
    SkillsDialogFrame(close) {
        Text("Importer un parcours", style = TeddType.title2, color = TeddTokens.ink)
        val plan = m.pendingImport
        // Without a plan the dialog shows any read errors and lets the clipboard be read again;
        // with a plan it shows the outline and the import choices.
        if (plan == null) {
            Text("Copie le JSON du parcours, puis relis le presse-papiers.", style = TeddType.body, color = TeddTokens.inkMuted)
            m.importErrors.forEach { Text(it, style = TeddType.caption, color = TeddTokens.danger) }
            TeddButton("Relire le presse-papiers", { clipboard.getText()?.text?.let { m.readParcours(it) } }, kind = TeddButtonKind.Secondary)
        } else {
            Text(plan.competence, style = TeddType.heading, color = TeddTokens.ink)
            Text(
                "${plan.modules.size} modules · ${plan.objectiveCount} objectifs · ${plan.taskCount} tâches · " +
                    "${plan.projects.size} projets · ${formatHours(plan.totalMinutes)}",
                style = TeddType.body, color = TeddTokens.inkMuted,
            )
            plan.warnings.forEach { Text(it, style = TeddType.caption, color = TeddTokens.warning) }
            // The target for the second button is the selected skill, even while the overview is
            // showing; with nothing selected only the new-skill button appears.
            val into = m.selected?.skill
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons close the dialog right after calling confirmImport, and both are
                // disabled while m.importing is set, when this label reads "Import…".
                TeddButton(if (m.importing) "Import…" else "Nouvelle compétence", {
                    m.confirmImport(null); m.pasteOpen = false
                }, kind = TeddButtonKind.Primary, enabled = !m.importing)
                if (into != null) {
                    TeddButton("Dans « ${into.name} »", {
                        m.confirmImport(into.id); m.pasteOpen = false
                    }, kind = TeddButtonKind.Secondary, enabled = !m.importing)
                }
            }
        }
        // "Fermer" is shown in both states and goes through close, so it cancels the import too.
        TeddButton("Fermer", close, kind = TeddButtonKind.Ghost)
    }
}

@Composable
private fun LanguageDialog(m: SkillsModel, skill: Skill) {
    // The language field starts with the skill's name, and all three fields reset when the dialog
    // opens for a different skill.
    var language by remember(skill.id) { mutableStateOf(skill.name) }
    var attempt by remember(skill.id) { mutableStateOf("") }
    var intention by remember(skill.id) { mutableStateOf("") }
    SkillsDialogFrame({ m.languageFor = null }) {
        Text("Phrase en langue", style = TeddType.title2, color = TeddTokens.ink)
        TeddField("Langue", language, { language = it })
        TeddField("Ce que je voulais dire", intention, { intention = it }, singleLine = false)
        TeddField("Ma phrase", attempt, { attempt = it }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving needs only a non-blank attempt; language and intention may be empty.
            TeddButton("Enregistrer", { m.recordLanguageAttempt(language, attempt, intention) }, kind = TeddButtonKind.Primary, enabled = attempt.isNotBlank())
            TeddButton("Annuler", { m.languageFor = null }, kind = TeddButtonKind.Ghost)
        }
        Spacer(Modifier.width(1.dp))
    }
}
