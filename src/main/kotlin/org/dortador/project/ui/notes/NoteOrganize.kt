/*
 * Tag, colour, sort, import and folder-dialog controls for notes, all reading their state from a
 * NotesModel and writing back only through its methods (addTag, removeTag, setColor, sort,
 * importMarkdown). The tag editor keeps a per-note draft string; each commit path (Enter, comma,
 * IME Done, clicking a suggestion) goes through noteTagsCommit, which adds the tag and then clears
 * the draft. The colour and sort buttons each own a local open flag that drives a TeddMenu.
 * BookDialog edits name, icon and colour as local drafts and passes them out only through
 * onConfirm.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Note
import com.valriza.db.Notebook
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddMenu
import org.dortador.project.ui.TeddMenuEntry
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddOverlayShadow
import org.dortador.project.ui.projects.EntityColorPicker
import org.dortador.project.ui.projects.EntityIconPicker
import org.dortador.project.ui.projects.parseHexCrud
import org.dortador.project.ui.skills.parseTags

// Organisation d'une note : couleur, étiquettes structurées, tri, import Markdown
// et création de dossier.

/** Parse une couleur de note stockée ; null si vide ou invalide. */
fun noteColor(hex: String?): Color? {
    // A null or blank value returns null before any parsing, and any exception from parseHexCrud
    // or the Color constructor also becomes null, so a malformed stored colour is treated the same
    // as having no colour.
    if (hex.isNullOrBlank()) return null
    return try { Color(parseHexCrud(hex)) } catch (_: Throwable) { null }
}

/**
 * The size is a plain Int taken as dp, so the default draws an 8.dp filled circle.
 */
@Composable
fun ColorDot(color: Color, size: Int = 8) {
    Box(Modifier.size(size.dp).background(color, CircleShape))
}

/** Ajoute l'étiquette saisie (rien si vide) et vide le champ. */
internal fun noteTagsCommit(model: NotesModel, note: Note, typed: MutableState<String>, raw: String) {
    // The field is cleared even when raw is blank, so committing only spaces empties the draft
    // without adding a tag.
    if (raw.isNotBlank()) model.addTag(note, raw)
    typed.value = ""
}

/** Étiquettes structurées de la note (ajout via Entrée ou virgule ; × retire). */
@Composable
fun NoteTags(note: Note, model: NotesModel) {
    // The draft is keyed on note.id, so moving to another note starts with an empty field instead
    // of carrying over half-typed text.
    val typed = remember(note.id) { mutableStateOf("") }
    fun commit(raw: String) = noteTagsCommit(model, note, typed, raw)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Pills are rebuilt from note.tags on every recomposition, and each remove callback
            // captures its own tag string.
            for (t in parseTags(note.tags)) {
                TagPill(tag = t, onRemove = { model.removeTag(note, t) })
            }
            // If an edit introduces a comma, only the text before the first comma is committed and
            // everything after it is dropped. For example, pasting "work,home" adds "work" and
            // leaves the field empty.
            BasicTextField(
                value = typed.value,
                onValueChange = {
                    if (it.contains(',')) commit(it.substringBefore(',')) else typed.value = it
                },
                singleLine = true,
                textStyle = TeddType.caption.copy(color = TeddTokens.ink),
                cursorBrush = SolidColor(TeddTokens.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { commit(typed.value) }),
                modifier = Modifier
                    .widthIn(min = 120.dp)
                    .height(26.dp)
                    .onPreviewKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only KeyDown events are handled. Enter is consumed only when the draft
                        // is not blank; a blank Enter falls through unhandled. Backspace on an
                        // empty field removes the last parsed tag, so the key deletes tags one at
                        // a time from the end.
                        when {
                            (ev.key == Key.Enter || ev.key == Key.NumPadEnter) &&
                                typed.value.isNotBlank() -> { commit(typed.value); true }
                            ev.key == Key.Backspace && typed.value.isEmpty() &&
                                parseTags(note.tags).isNotEmpty() -> {
                                model.removeTag(note, parseTags(note.tags).last()); true
                            }
                            else -> false
                        }
                    },
                decorationBox = { inner ->
                    Box(Modifier.padding(horizontal = 4.dp), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the draft is empty, and inner()
                        // comes after it so the cursor and text sit on top.
                        if (typed.value.isEmpty()) {
                            Text("+ étiquette", color = TeddTokens.inkSubtle, style = TeddType.caption)
                        }
                        inner()
                    }
                }
            )
        }
        // Suggestions d'étiquettes pour la saisie en cours.
        val sugg = model.suggestTags(note, typed.value)
        // Suggestions are recomputed from the current draft on each recomposition. Clicking one
        // commits it through the same path as typing, which also clears the draft. The list is a
        // single Row, so long lists do not wrap.
        if (sugg.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (s in sugg) {
                    Text(
                        "#$s",
                        style = TeddType.caption,
                        color = TeddTokens.link,
                        modifier = Modifier
                            .clip(RoundedCornerShape(TeddTokens.RSm))
                            .clickable { commit(s) }
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                    )
                }
            }
        }
    }
}

/**
 * Shows the tag with a "#" prefix and a close button that only calls onRemove; the pill does not
 * change the note itself.
 */
@Composable
private fun TagPill(tag: String, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .height(26.dp)
            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm))
            .padding(start = 8.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("#$tag", style = TeddType.caption, color = TeddTokens.inkMuted)
        TeddIconButton(
            onClick = onRemove,
            size = 22.dp
        ) {
            Icon(Icons.Outlined.Close, contentDescription = "Retirer l'étiquette")
        }
    }
}

/** Pastille couleur de la note (palette + aucune). */
@Composable
fun NoteColorButton(note: Note, model: NotesModel) {
    // The open flag is not keyed on the note, so a menu left open stays open if the note changes.
    val open = remember { mutableStateOf(false) }
    val c = noteColor(note.color)
    Box {
        TeddIconButton(
            onClick = { open.value = true },
            active = open.value
        ) {
            Box(
                Modifier
                    .size(14.dp)
                    .then(
                        if (c != null) Modifier.background(c, CircleShape)
                        else Modifier.border(1.5.dp, TeddTokens.inkSubtle, CircleShape)
                    )
            )
        }
        // The "Sans couleur" entry is checked whenever c is null, which also covers a stored value
        // that failed to parse. The palette entries come from zip, which stops at the shorter
        // list, so at most six colours are shown. Each entry is checked by a case-insensitive hex
        // comparison, so a stored colour that differs only in letter case still shows as selected.
        TeddMenu(
            expanded = open.value,
            onDismiss = { open.value = false },
            entries = listOf(
                TeddMenuEntry("Sans couleur", { model.setColor(note, null) }, "x", checked = c == null)
            ) + NotesModel.noteColors.zip(
                listOf("Rouge", "Ambre", "Vert", "Bleu", "Indigo", "Rose")
            ).map { (hex, name) ->
                TeddMenuEntry(
                    name, { model.setColor(note, hex) },
                    leading = { noteColor(hex)?.let { ColorDot(it, 12) } },
                    checked = note.color.equals(hex, ignoreCase = true)
                )
            },
            width = 200.dp,
        )
    }
}

/** Import d'un fichier Markdown. */
@Composable
fun NotesImportButton(model: NotesModel) {
    // The button holds no state and hands the whole import off to model.importMarkdown.
    TeddIconButton(
        onClick = model::importMarkdown
    ) {
        Icon(Icons.Outlined.FileUpload, contentDescription = "Importer un .md")
    }
}

/** Modes de tri des notes. */
@Composable
fun NotesSortButton(model: NotesModel) {
    // Local open flag for the sort menu.
    val open = remember { mutableStateOf(false) }
    Box {
        TeddIconButton(
            onClick = { open.value = true },
            active = open.value
        ) {
            Icon(Icons.Outlined.Sort, contentDescription = "Trier les notes")
        }
        // One entry per NotesSort value. Choosing an entry assigns model.sort, and the entry equal
        // to the current model.sort is shown as checked.
        TeddMenu(
            expanded = open.value,
            onDismiss = { open.value = false },
            entries = NotesSort.entries.map { s ->
                TeddMenuEntry(
                    s.label, { model.sort = s },
                    checked = model.sort == s
                )
            },
            width = 230.dp,
        )
    }
}

/**
 * Name, icon and colour drafts are keyed on book, so opening the dialog for a different notebook
 * resets them. With no book, the drafts start as an empty name, the first entry of bookIcons and
 * noteColors[3]. Nothing is saved until "Enregistrer", which passes name, icon and colour in that
 * order, with no trimming or validation here. Dismissing the dialog or pressing "Annuler" calls
 * onClose and discards the drafts.
 */
@Composable
fun BookDialog(
    title: String,
    book: Notebook?,
    onConfirm: (String, String, String) -> Unit,
    onDelete: (() -> Unit)? = null,
    onSub: (() -> Unit)? = null,
    onClose: () -> Unit
) {
    val name = remember(book) { mutableStateOf(book?.name ?: "") }
    val icon = remember(book) { mutableStateOf(book?.icon ?: NotesModel.bookIcons.first()) }
    val color = remember(book) { mutableStateOf(book?.color ?: NotesModel.noteColors[3]) }
    // Turning off usePlatformDefaultWidth lets widthIn(max = 420.dp) set the width. In the
    // modifier chain, the outer padding leaves a margin around the shadowed, bordered card, and
    // the final padding spaces the content inside it.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
            modifier = Modifier
                .padding(TeddSpace.S4)
                .widthIn(max = 420.dp)
                .teddOverlayShadow(RoundedCornerShape(TeddTokens.RLg))
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.RLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RLg))
                .padding(TeddSpace.S6)
        ) {
            Text(title, color = TeddTokens.ink, style = TeddType.title2)
            BookNameField(name.value) { name.value = it }
            // The icon picker is given the current colour draft, so changing the colour also
            // changes how the icon choices are drawn.
            EntityIconPicker(NotesModel.bookIcons, icon.value, color.value) { icon.value = it }
            EntityColorPicker(color.value) { color.value = it }
            // The sub-folder button appears only when the caller passes onSub.
            if (onSub != null) {
                TeddButton("Créer un sous-dossier ici", onSub, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            }
            // The warning text and the "Supprimer" button appear only when onDelete is supplied,
            // so a create dialog without a delete callback shows neither.
            if (onDelete != null) {
                Text(
                    "Supprimer ce dossier ne supprime rien : ses notes reviennent dans « Toutes », ses sous-dossiers remontent à la racine.",
                    color = TeddTokens.inkMuted, fontSize = 12.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) makes the save button take whatever width the other buttons leave in
                // the row.
                TeddButton("Enregistrer", { onConfirm(name.value, icon.value, color.value) },
                    modifier = Modifier.weight(1f), kind = TeddButtonKind.Primary, size = TeddButtonSize.Md)
                if (onDelete != null) {
                    TeddButton("Supprimer", onDelete, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
                }
                TeddButton("Annuler", onClose, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
            }
        }
    }
}

@Composable
private fun BookNameField(value: String, onChange: (String) -> Unit) {
    // The field is stateless: it shows the value it is given and sends every edit to onChange, so
    // the caller owns the name draft.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TeddType.body.copy(color = TeddTokens.ink),
        cursorBrush = SolidColor(TeddTokens.ink),
        modifier = Modifier
            .width(372.dp)
            .height(40.dp)
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm))
            .border(1.dp, TeddTokens.lineStrong, RoundedCornerShape(TeddTokens.RSm)),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = TeddSpace.S3), contentAlignment = Alignment.CenterStart) {
                // The "Nom du carnet" placeholder shows only while the value is empty, and inner()
                // is drawn after it so typed text sits on top.
                if (value.isEmpty()) Text("Nom du carnet", color = TeddTokens.inkSubtle, style = TeddType.body)
                inner()
            }
        }
    )
}
