/*
 * Renders a skill's list of resources and the dialogs used to add and rename them.
 * SkillResourcesPanel builds a ResourcesModel from the repositories and can open the add dialog at
 * start. ResourcesSection then lays out a header with add buttons, an optional notice, one row per
 * item, the trash and any open dialog. Every composable here reads the model's fields (items,
 * trash, notice, adding, renaming, form fields) and calls its methods; a dialog is shown while
 * `adding` or `renaming` is non-null and goes away once that field is reset. `compact` switches
 * the section to an accordion and moves each row's state tag and retry button onto lower lines.
 */
package org.dortador.project.ui.skills

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valriza.db.Skill_resource
import org.dortador.project.resources.ResourceRules
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddIcon
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.dortador.project.ui.rememberAfterFrame
import androidx.compose.runtime.LaunchedEffect
import org.dortador.project.db.TeddRepositories
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs

// Text in the resources section is not selectable.
@Composable
fun ResourcesSection(model: ResourcesModel, compact: Boolean) {
    DisableSelection {
        resourcesSectionContent(model, compact)
    }
}

@Composable
private fun Notice(text: String, onClose: () -> Unit) {
    // A dismissible banner: the text takes the remaining width, and a "Fermer" link calls onClose
    // with no ripple. The caller clears `model.notice` there, so the banner goes away on the next
    // recomposition.
    Row(
        Modifier
            .fillMaxWidth()
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), style = TeddType.body, color = TeddTokens.ink)
        Text(
            "Fermer",
            style = TeddType.caption,
            color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        )
    }
}

/**
 * Maps a resource state to a tag colour; the `when` lists every state with no `else`, so a new
 * State entry must be added here. RefreshFailed gets Warning rather than Danger, and Indexing and
 * Uploading share the Lime tone.
 */
private fun toneOf(state: ResourceRules.State): TeddTagTone = when (state) {
    ResourceRules.State.Ready -> TeddTagTone.Success
    ResourceRules.State.Refused, ResourceRules.State.Failed -> TeddTagTone.Danger
    ResourceRules.State.RefreshFailed -> TeddTagTone.Warning
    ResourceRules.State.Indexing, ResourceRules.State.Uploading -> TeddTagTone.Lime
    ResourceRules.State.Pending -> TeddTagTone.Neutral
}

// Icon name picked by origin first, then by format.
private fun iconOf(r: Skill_resource): String = when {
    // Example: a resource with origin "link" and format "image" gets "link", because origin is
    // checked first; only rows whose origin is neither "link" nor "text" reach the format test.
    r.origin == "link" -> "link"
    r.origin == "text" -> "notes"
    r.format == "image" -> "image"
    else -> "note"
}

@Composable
private fun ResourceRow(
    model: ResourcesModel,
    item: ResourceItem,
    first: Boolean,
    last: Boolean,
    compact: Boolean,
) {
    // The row's Skill_resource comes from `item.row` and is passed as the third argument, in a
    // different order from this function's own parameters.
    resourceRowContent(item, compact, item.row, model, first, last)
}


/** Collapsible "Récemment supprimées" list with a restore button per row. Collapsed by default. */
@Composable
private fun TrashBlock(model: ResourcesModel) {
    // The open flag is remembered only while TrashBlock is composed. The caller shows the block
    // only when the trash is non-empty, so emptying and refilling the trash collapses it again.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The arrow reflects the open state, followed by the count; three deleted items show "▸
        // Récemment supprimées · 3" when collapsed. The whole caption toggles the list, with no
        // ripple.
        Text(
            (if (open) "▾ " else "▸ ") + "Récemment supprimées · ${model.trash.size}",
            style = TeddType.caption, color = TeddTokens.inkMuted,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { open = !open },
        )
        if (open) {
            model.trash.forEach { r ->
                Row(
                    Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically,        // ui-craft: allow-literal
                    horizontalArrangement = Arrangement.spacedBy(10.dp),                                   // ui-craft: allow-literal
                ) {
                    TeddIcon(iconOf(r), size = 14.dp, color = TeddTokens.inkSubtle)      // ui-craft: allow-literal
                    Text(r.title, style = TeddType.body, color = TeddTokens.inkMuted, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Each row restores its own resource through the model; the list shrinks once
                    // the model's trash changes.
                    TeddButton("Restaurer", { model.restore(r) }, icon = "undo",
                        kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                }
            }
        }
    }
}


// Dialog frame, add and rename resource dialogs and the text area used in the
// skills resources section.

// ───── Add resource ─────

@Composable
private fun AddResourceDialog(model: ResourcesModel, mode: AddMode) {
    // The close lambda is remembered per model and wrapped by rememberAfterFrame. The same `close`
    // is passed both to the frame's dismiss request and to the dialog's "Annuler" button, so both
    // paths end in `model.closeAdd()`.
    val close = rememberAfterFrame(remember(model) { { model.closeAdd() } })
    DialogFrame(onClose = close) { AddResourceDialogContent(model, mode, close) }
}

@Composable
private fun RenameDialog(model: ResourcesModel, r: Skill_resource) {
    // Closing the rename dialog means clearing `model.renaming`, which also stops the caller from
    // composing this dialog.
    val close = rememberAfterFrame(remember(model) { { model.renaming = null } })
    DialogFrame(onClose = close) { renameDialogContent(model, close) }
}

@Composable
private fun TextArea(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
) {
    // Worked size: the area is 160 to 320 dp tall with 12 dp padding on each side, so the field's
    // 136 dp minimum is 160 − 12 − 12. Once the text grows past 320 dp, the box scrolls.
    val style = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp)
    val cursor = SolidColor(TeddTokens.limeStrong)
    // Clip comes before background and scroll, so scrolled text is cut at the rounded corners.
    // Padding is applied after verticalScroll, so it scrolls along with the text.
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 160.dp, max = 320.dp)
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
            .verticalScroll(rememberScrollState()).padding(12.dp),
    ) {
        // The field fills the area's least height (less its padding), so a tap anywhere in it focuses it.
        BasicTextField(value, onChange, Modifier.fillMaxWidth().heightIn(min = 136.dp),
            textStyle = style, cursorBrush = cursor,
            decorationBox = { inner -> textAreaContent(value, placeholder, inner) })
    }
}


/** Composable d'entrée : construit et mémorise le modèle depuis les repos. */
@Composable
fun SkillResourcesPanel(
    repos: TeddRepositories,
    skillId: String,
    compact: Boolean,
    /** Ouvre "Ajouter" dans le mode dont le nom correspond (voir AddMode). */
    initialAdd: String? = null,
    initialText: String? = null,
) {
    // The model is built for this skill from `repos.skillResources`; the section below only reads
    // and drives it.
    val model = rememberResourcesModel(repos.skillResources, skillId, null)
    // Applique le mode-ajout demandé (une fois par valeur de initialAdd)
    LaunchedEffect(initialAdd) {
        // A null or unknown `initialAdd` returns early, so nothing opens. The effect is keyed on
        // `initialAdd` alone, so a change to `initialText` without a new mode does not re-run it.
        val mode = AddMode.entries.firstOrNull { it.name == initialAdd } ?: return@LaunchedEffect
        model.openAdd(mode)
        // The text is applied only when a mode matched, and only after `openAdd` has run.
        initialText?.let { model.onBody(it) }
    }
    Box(
        Modifier.fillMaxWidth().background(TeddTokens.bg).padding(if (compact) 16.dp else 32.dp),
    ) {
        ResourcesSection(model, compact)
    }
}

/** Ghost actions « Lien / Texte / Fichier » ; « Fichier » seulement si le modèle peut choisir des fichiers. */
@Composable
private fun actions(model: ResourcesModel) {
    // Each button opens the add dialog on its own tab through `openAdd`; the dialog then reads the
    // mode back from `model.adding`.
    TeddButton(
        "Lien", { model.openAdd(AddMode.Link) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "link",
    )
    TeddButton(
        "Texte", { model.openAdd(AddMode.Text) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "notes",
    )
    // The file button is left out entirely, not disabled, when the model cannot pick files; the
    // dialog's tabs follow the same rule.
    if (model.canPickFiles) TeddButton(
        "Fichier", { model.openAdd(AddMode.File) },
        kind = org.dortador.project.ui.TeddButtonKind.Ghost,
        size = org.dortador.project.ui.TeddButtonSize.Sm, icon = "plus",
    )
}


@Composable
private fun resourcesSectionContent(model: ResourcesModel, compact: Boolean) {
    // The model is remembered and fed by rememberResourcesModel (its flows keep it current).

    // Header with counter and add buttons, optional notice, item list, trash, then the open dialogs.
    val content = @Composable {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Wrapped as a lambda so the same buttons can be placed either at the end of the
            // header row or on their own row.
            val addButtons = @Composable { actions(model) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("RESSOURCES", color = TeddTokens.inkMuted, style = TeddType.overline)
                // The counter takes the remaining width with weight(1f), which pushes the add
                // buttons to the right edge in wide mode.
                Text(
                    model.counter,
                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                    color = TeddTokens.inkSubtle,
                    fontSize = 11.5.sp,
                    style = TeddType.mono,
                )
                if (!compact) {
                    addButtons()
                }
            }
            // In compact mode the add buttons get their own row below the header.
            if (compact) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { addButtons() }
            }
            // Closing the notice sets it back to null, so it shows again only when the model sets
            // a new one.
            model.notice?.let { Notice(it, { model.notice = null }) }
            // Read once, so the empty check, the loop and `lastIndex` all see the same list during
            // this composition.
            val items = model.items
            if (items.isEmpty()) {
                Text(
                    "Ajoute un cours, un article ou tes propres notes : l'assistant de la comp\u00e9tence r\u00e9pondra \u00e0 partir d'eux.",
                    color = TeddTokens.inkMuted,
                    fontSize = 14.sp,
                    style = TeddType.bodyLg,
                )
            }
            // First and last flags decide which move actions a row offers. With three items, index
            // 0 has no "Monter" and index 2 has no "Descendre"; a single item gets neither.
            items.forEachIndexed { index, item ->
                ResourceRow(model, item, index == 0, index == items.lastIndex, compact)
            }
            if (model.trash.isNotEmpty()) {
                TrashBlock(model)
            }
        }
        // The dialogs are composed inside the content lambda, so they exist only while that lambda
        // is composed; in compact mode this means while the accordion is expanded.
        model.adding?.let { AddResourceDialog(model, it) }
        model.renaming?.let { RenameDialog(model, it) }
    }

    val cardModifier = Modifier.fillMaxWidth()
    if (compact) {
        // Sur mobile la section est en accordéon déroulé par défaut.
        AccordionCard(
            title = "Ressources · ${model.items.size}",
            defaultExpanded = true,
            modifier = cardModifier,
        ) { content() }
    } else {
        // In wide mode the content sits in a plain Card with 18 dp padding and is always composed.
        Card(modifier = cardModifier) { Column(Modifier.padding(18.dp)) { content() } }
    }
}

@Composable
private fun ResourcesAddButtons(model: ResourcesModel) {
    // A 999 dp corner radius exceeds half of any button height, so both buttons render with fully
    // rounded ends.
    val chipShape = RoundedCornerShape(999.dp)
    val fileLabel = "Importer un fichier"
    val noteLabel = "Créer une note"
    // These lambdas set `model.adding` directly instead of calling `openAdd`. The trailing Unit
    // makes each lambda return Unit, as `onClick` expects.
    val addFile = remember(model) { { model.adding = AddMode.File; Unit } }
    val addNote = remember(model) { { model.adding = AddMode.Text; Unit } }
    // Secondary button: a painted surface with subtle border.
    Button(
        onClick = addFile,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeddTokens.surfaceInset,
            contentColor = TeddTokens.ink,
        ),
        border = BorderStroke(1.dp, TeddTokens.line),
        shape = chipShape,
    ) { Text(fileLabel, style = TeddType.label) }
    Button(
        onClick = addNote,
        colors = ButtonDefaults.buttonColors(
            containerColor = TeddTokens.surfaceInset,
            contentColor = TeddTokens.ink,
        ),
        border = BorderStroke(1.dp, TeddTokens.line),
        shape = chipShape,
    ) { Text(noteLabel, style = TeddType.label) }
}


@Composable
private fun resourceRowContent(
    item: ResourceItem,
    compact: Boolean,
    r: Skill_resource,
    model: ResourcesModel,
    first: Boolean,
    last: Boolean,
) {
    TeddCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon is 16 dp and the row spacing is 10 dp, so later lines indent by 16 + 10
                // = 26 dp to line up under the title.
                TeddIcon(iconOf(r), size = 16.dp, tint = TeddTokens.inkMuted)
                Text(
                    r.title,
                    color = TeddTokens.ink,
                    style = TeddType.bodyStrong,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // In wide mode the state tag and retry button sit on the title line; in compact
                // mode they move to the meta line and below the detail.
                if (!compact) {
                    TeddTag(
                        item.stateLabel,
                        tone = toneOf(item.state),
                        dot = item.state == ResourceRules.State.Indexing ||
                            item.state == ResourceRules.State.Uploading,
                    )
                    // A null retry label means the row has no retry button; when present, the
                    // button calls `reindex` for this resource.
                    item.retryLabel?.let { lbl ->
                        val onRetry = remember(model, r) { { model.reindex(r) } }
                        TeddButton(
                            lbl,
                            onRetry,
                            kind = TeddButtonKind.Secondary,
                            size = TeddButtonSize.Sm,
                            iconName = "refresh",
                        )
                    }
                }
                // listOfNotNull drops the null entries, so the menu has two to four actions:
                // rename and delete always, plus moves only where the list position allows.
                ProjectMoreMenu(
                    listOfNotNull(
                        MenuAction(
                            "Renommer",
                            "edit",
                            remember(model, r) { { model.startRename(r) } },
                        ),
                        if (!first) {
                            MenuAction(
                                "Monter",
                                "arrow-up",
                                remember(model, r) { { model.moveUp(r) } },
                            )
                        } else {
                            null
                        },
                        if (!last) {
                            MenuAction(
                                "Descendre",
                                "arrow-down",
                                remember(model, r) { { model.moveDown(r) } },
                            )
                        } else {
                            null
                        },
                        MenuAction(
                            "Supprimer",
                            "trash",
                            remember(model, r) { { model.delete(r) } },
                            danger = true,
                        ),
                    ),
                    triggerSize = 28.dp,
                )
            }
            Row(
                Modifier.padding(start = 26.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (compact) {
                    TeddTag(
                        item.stateLabel,
                        tone = toneOf(item.state),
                        dot = item.state == ResourceRules.State.Indexing ||
                            item.state == org.dortador.project.resources.ResourceRules.State.Uploading,
                    )
                }
                // Joins the type label and the link title with " · ". `distinct` drops the second
                // one when both are equal, so "X" and "X" give just "X". With no typeLabel and no
                // url, the line is empty.
                Text(
                    listOfNotNull(item.typeLabel, r.url?.let { ResourceRules.titleForLink(it) }).distinct().joinToString(" · "),
                    color = TeddTokens.inkMuted,
                    style = TeddType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            item.detail?.let {
                Text(
                    it,
                    color = if (item.state == ResourceRules.State.Failed || item.state == ResourceRules.State.Refused) {
                        TeddTokens.danger
                    } else {
                        TeddTokens.inkMuted
                    },
                    style = TeddType.caption,
                    modifier = Modifier.padding(start = 26.dp),
                )
            }
            // In compact mode the retry button goes under the detail, indented to the title column
            // plus 4 dp from above.
            if (compact) {
                item.retryLabel?.let { lbl ->
                    val onRetry = remember(model, r) { { model.reindex(r) } }
                    TeddButton(
                        lbl,
                        onRetry,
                        kind = TeddButtonKind.Secondary,
                        size = org.dortador.project.ui.TeddButtonSize.Sm,
                        iconName = "refresh",
                        modifier = Modifier.padding(start = 26.dp, top = 4.dp),
                    )
                }
            }
        }
    }
}


// Shared frame for the add dialogs: a bounded, scrollable card whose text can't be selected.
@Composable
private fun DialogFrame(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Dismissing the dialog, for example by a click outside it, calls the same onClose as the
    // dialog's own cancel button.
    Dialog(onDismissRequest = onClose) {
        DisableSelection {
            // Modifier order sets the layout. Width is capped at 560 dp and filled up to that. The
            // outer 16 dp padding comes before the background, so it is a margin around the card.
            // Height is capped at 720 dp, and taller content scrolls inside the rounded border,
            // with 24 dp of inner padding.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .heightIn(max = 720.dp)
                    .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                content()
            }
        }
    }
}

// Opens the add mode whose name matches; unknown names are ignored.
private fun addModeChosen(model: ResourcesModel, name: String) {
    // The tab ids below are AddMode entry names ("Link", "Text", "File"), so a tab id that matches
    // no entry name would do nothing.
    AddMode.entries.firstOrNull { it.name == name }?.let(model::openAdd)
}


// Content of the add-resource dialog: tab selector, the fields for the chosen resource kind,
// the title field, the form error and the action buttons.
@Composable
private fun AddResourceDialogContent(model: ResourcesModel, mode: AddMode, onClose: () -> Unit) {
    Text("Ajouter une ressource", color = TeddTokens.ink, style = TeddType.title2)
    // `selected` is `mode.name`, so the highlighted tab always follows `model.adding` rather than
    // any local state.
    TeddTabs(
        tabs = listOfNotNull(
            TeddTab("Link", "Lien", "link"),
            TeddTab("Text", "Texte", "notes"),
            // The file tab only appears when the platform can pick files.
            if (model.canPickFiles) TeddTab("File", "Fichier", "plus") else null,
        ),
        selected = mode.name,
        onSelect = { addModeChosen(model, it) },
    )
    // Only the fields for the current mode are composed; switching tabs swaps them, while the
    // title field below stays in place.
    when (mode) {
        AddMode.Link -> TeddField(
            label = "Adresse",
            value = model.url,
            onValueChange = model::onUrl,
            placeholder = "https://…",
        )
        AddMode.Text -> {
            TextArea(
                value = model.body,
                onChange = model::onBody,
                placeholder = "Colle ou écris le texte : un résumé, des notes de cours…",
            )
            // The two buttons act as a toggle: the chosen format is drawn as Secondary and the
            // other as Ghost, both driven by `model.markdown`.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                TeddButton(
                    text = "Texte simple",
                    onClick = { model.chooseMarkdown(false) },
                    kind = if (model.markdown) TeddButtonKind.Ghost else TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
                TeddButton(
                    text = "Markdown",
                    onClick = { model.chooseMarkdown(true) },
                    kind = if (model.markdown) TeddButtonKind.Secondary else TeddButtonKind.Ghost,
                    size = TeddButtonSize.Sm,
                )
            }
            // Shows the current body length against the 100 000 figure; this line only displays
            // the count.
            Text(
                "${model.body.length} / 100 000 caractères",
                color = TeddTokens.inkSubtle,
                style = TeddType.caption,
            )
        }
        AddMode.File -> {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label changes once a file is picked, and both labels call `pickFile`.
                TeddButton(
                    text = if (model.picked == null) "Choisir un fichier" else "Changer de fichier",
                    onClick = model::pickFile,
                    kind = TeddButtonKind.Secondary,
                    size = TeddButtonSize.Sm,
                )
                // The picked file's name fills the rest of the row on one line, cut with an
                // ellipsis.
                model.picked?.let {
                    Text(
                        it.name,
                        modifier = Modifier.weight(1f),
                        color = TeddTokens.ink,
                        style = TeddType.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Text(
                "PDF ou Word jusqu'à 20 Mo, image jusqu'à 10 Mo, CSV ou page web jusqu'à 5 Mo, Markdown ou texte jusqu'à 2 Mo.",
                color = TeddTokens.inkMuted,
                style = TeddType.caption,
            )
        }
    }
    TeddField(
        label = "Titre",
        value = model.title,
        onValueChange = model::onTitle,
        placeholder = "Le nom affiché dans la liste",
    )
    // The form error shows above the buttons only while the model holds one.
    model.formError?.let { Text(it, color = TeddTokens.danger, style = TeddType.body) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // While `busy`, the button reads "Ajout…" and is disabled, so a second submit cannot start
        // until the model clears `busy`.
        TeddButton(
            text = if (model.busy) "Ajout…" else "Ajouter",
            onClick = model::submit,
            modifier = Modifier.weight(1f),
            kind = TeddButtonKind.Primary,
            enabled = !model.busy,
        )
        // Cancel uses the close passed in by AddResourceDialog, the same path as dismissing the
        // dialog.
        TeddButton(text = "Annuler", onClick = onClose, kind = TeddButtonKind.Ghost)
    }
}


// Body of the rename dialog: title, text field, optional error and the action buttons.
@Composable
private fun renameDialogContent(model: ResourcesModel, close: () -> Unit) {
    Text(
        "Renommer la ressource",
        style = TeddType.title2,
        color = TeddTokens.ink,
    )
    // Each keystroke writes straight to `model.renameText`; nothing is saved until `confirmRename`
    // runs.
    TeddField(
        label = "Titre",
        value = model.renameText,
        onChange = { model.renameText = it },
    )
    // The rename error shows only while the model holds one, between the field and the buttons.
    model.renameError?.let {
        Text(it, style = TeddType.body, color = TeddTokens.danger)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TeddButton(
            text = "Enregistrer",
            onClick = model::confirmRename,
            modifier = Modifier.weight(1f),
            kind = TeddButtonKind.Primary,
        )
        TeddButton(
            text = "Annuler",
            onClick = close,
            kind = TeddButtonKind.Ghost,
        )
    }
}

// Decoration of the text area: shows the placeholder while the value is empty.
@Composable
private fun textAreaContent(value: String, placeholder: String, inner: @Composable () -> Unit) {
    // The placeholder is composed only while the value is empty; `inner`, the editable text
    // itself, is composed in every case so the field keeps taking input.
    if (value.isEmpty()) {
        Text(placeholder, color = TeddTokens.inkSubtle, fontSize = 14.sp)
    }
    inner()
}

/** Carte repliable : l'en-tête (titre + chevron) ouvre et ferme le contenu. */
@Composable
private fun AccordionCard(
    title: String,
    defaultExpanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // `defaultExpanded` is read only on first composition; later changes to it do not reopen or
    // close the card.
    var expanded by remember { mutableStateOf(defaultExpanded) }
    TeddCard(modifier = modifier) {
        // The whole header row is clickable, not only the chevron; each tap flips `expanded`.
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), style = TeddType.bodyStrong, color = TeddTokens.ink)
            TeddIcon(if (expanded) "chevron-up" else "chevron-down", size = 14.dp, color = TeddTokens.inkMuted)
        }
        // While collapsed, the content is not composed at all, so anything inside it, including
        // dialogs, is absent.
        if (expanded) content()
    }
}
