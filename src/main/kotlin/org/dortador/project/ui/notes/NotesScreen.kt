/*
 * Shows the notes screen from one NotesModel, with a layout chosen by window width. On a compact
 * width a single pane swaps the note list and the editor above a bottom nav. On a wider one, a nav
 * rail, a folder and filter sidebar, the list and the editor sit side by side. Most taps only
 * write fields on the model, such as filter, creatingBook, renamingBook, confirmDelete, viewing or
 * drawing. NotesDialogs, composed after the layout, shows whichever dialog such a field asks for.
 * The editor shows a trashed note, a lock prompt, or an open note whose draft comes from
 * rememberNoteDraft; reading mode splits the body with readingParts and turns [[title]] links into
 * clickable spans.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import com.valriza.db.Note
import com.valriza.db.Notebook
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSearchField
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.NavIntent
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.notes.ink.HandwritingReader
import org.dortador.project.ui.notes.ink.InkCodec
import org.dortador.project.ui.notes.ink.InkEditor
import org.dortador.project.ui.notes.ink.InkView
import org.dortador.project.ui.notes.ink.NoteAttachments
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Les notes : dossiers et filtres, liste triée et filtrée, éditeur Markdown
 * (liens [[titre]], images, dessins, verrou, historique, export).
 */
@Composable
fun NotesScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The model and the drawer are both remembered whatever the width; only the wide layout's
    // SettingsDrawerHost uses the drawer.
    val model = rememberNotesModel(repos)
    val drawer = rememberSettingsDrawer()
    // Sur petit écran, l'éditeur remplace la liste tant qu'une note est ouverte.
    var editorOpen by remember { mutableStateOf(false) }
    // Each new openRequest forces the editor open and then clears the request. Clearing it changes
    // the key again, but the rerun sees null and does nothing, so one request opens the editor
    // only once.
    LaunchedEffect(model.openRequest) {
        if (model.openRequest != null) { editorOpen = true; model.openRequest = null }
    }
    // When mindMapOf returns null nothing happens. Otherwise the map id is handed to NavIntent
    // before switching to the mind-map section.
    val openMap: (Note) -> Unit = { note ->
        model.mindMapOf(note)?.let { NavIntent.openMindMap(it.id); onNavigate(Section.MindMaps) }
    }

    BoxWithConstraints(modifier.fillMaxSize().background(TeddTokens.bg)) {
        // This is re-evaluated whenever the constraints change, so resizing switches layouts live;
        // editorOpen keeps its value across the switch.
        val compact = WindowClass.of(maxWidth) == WindowClass.Compact
        if (compact) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives this pane all the height the bottom nav leaves.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val note = model.selected
                    // If the selection becomes null, the list shows even though editorOpen stays
                    // true. A later non-null selection then shows the editor straight away.
                    if (editorOpen && note != null) {
                        NoteEditor(model, note, compact = true, onBack = { editorOpen = false }, openMap = openMap)
                    } else {
                        // In compact mode a row tap both selects the note and swaps the pane to
                        // the editor.
                        NoteList(model, compact = true) { model.select(it); editorOpen = true }
                    }
                }
                TeddBottomNav(Section.Notes, onNavigate)
            }
        } else {
            // The fixed widths are 220 dp for the sidebar and 300 dp for the list; the editor box
            // takes what remains.
            SettingsDrawerHost(drawer, onNavigate) {
                Row(Modifier.fillMaxSize()) {
                    TeddNavRail(Section.Notes, onNavigate, OpenSettingsDrawer(drawer))
                    NotesSidebar(model, Modifier.width(220.dp).fillMaxHeight())
                    // Here a tap only selects: the editor pane beside the list follows
                    // model.selected.
                    NoteList(model, compact = false, modifier = Modifier.width(300.dp).fillMaxHeight()) { model.select(it) }
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        val note = model.selected
                        if (note != null) NoteEditor(model, note, compact = false, onBack = null, openMap = openMap)
                        else EmptyHint(if (model.inTrash) "La corbeille est vide." else "Aucune note ici.")
                    }
                }
            }
        }
        // Placed last in the box so snackbars draw above either layout.
        TeddSnackbarHost(model.snackbar)
    }
    // Outside the box and after the layout, so dialogs driven by model fields appear the same on
    // both layouts.
    NotesDialogs(model)
}

@Composable
private fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, style = TeddType.body, color = TeddTokens.inkMuted)
    }
}

// ── Dossiers et filtres ───────────────────────────────────────

@Composable
private fun SideRow(label: String, active: Boolean, count: Int? = null, indent: Int = 0, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    // Start padding grows 14 dp per level: depth 0 gives 8 dp and depth 2 gives 36 dp.
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) TeddTokens.limeSoft else TeddTokens.bg, RoundedCornerShape(TeddTokens.rSm))
            .clickable(onClick = onClick)
            .padding(start = (8 + indent * 14).dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the free width, which keeps the count and the trailing slot at
        // the end of the row.
        Text(label, style = TeddType.body, color = TeddTokens.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // A null count shows nothing, while 0 would show "0", so callers pass null to hide it.
        count?.let { Text(it.toString(), style = TeddType.caption, color = TeddTokens.inkMuted) }
        trailing?.invoke()
    }
}

@Composable
private fun NotesSidebar(model: NotesModel, modifier: Modifier) {
    Column(
        modifier.background(TeddTokens.surface).verticalScroll(rememberScrollState()).padding(TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("Notes", style = TeddType.title2, color = TeddTokens.ink, modifier = Modifier.padding(bottom = TeddSpace.s2))
        SideRow("Toutes", model.filter == NotesFilter.All, onClick = { model.filter = NotesFilter.All })
        SideRow("Épinglées", model.filter == NotesFilter.Pinned, onClick = { model.filter = NotesFilter.Pinned })
        SideRow("Favorites", model.filter == NotesFilter.Favorites, onClick = { model.filter = NotesFilter.Favorites })
        Row(Modifier.fillMaxWidth().padding(top = TeddSpace.s3), verticalAlignment = Alignment.CenterVertically) {
            Text("Dossiers", style = TeddType.label, color = TeddTokens.inkMuted, modifier = Modifier.weight(1f))
            // creatingUnder is cleared first so the dialog makes a root folder rather than a
            // subfolder left over from an earlier "Sous-dossier" request.
            TeddIconButton(onClick = { model.creatingUnder = null; model.creatingBook = true }) {
                TeddIcon("plus", size = 14.dp, color = TeddTokens.inkMuted)
            }
        }
        // One set is shared by the whole recursion over every root. A notebook reached twice, for
        // example through a cycle in parent links, is drawn once.
        for (book in model.roots) BookRow(model, book, 0, mutableSetOf())
        if (model.tags.isNotEmpty()) {
            Text("Étiquettes", style = TeddType.label, color = TeddTokens.inkMuted, modifier = Modifier.padding(top = TeddSpace.s3))
            // tags yields (name, count) pairs; the count is shown on the row.
            for ((tag, n) in model.tags) {
                SideRow("#$tag", model.filter == NotesFilter.Tag(tag), n, onClick = { model.filter = NotesFilter.Tag(tag) })
            }
        }
        Spacer(Modifier.heightIn(min = TeddSpace.s3))
        // takeIf hides the count when the trash is empty.
        SideRow("Corbeille", model.inTrash, model.trash.size.takeIf { it > 0 }, onClick = { model.filter = NotesFilter.Trash })
    }
}

@Composable
private fun BookRow(model: NotesModel, book: Notebook, depth: Int, seen: MutableSet<String>) {
    // add returns false for an id already drawn, which ends this branch and keeps recursion
    // finite.
    if (!seen.add(book.id)) return
    val children = model.childrenOf(book.id)
    val open = book.id in model.expanded
    // The arrow appears only on folders with children: ▾ when expanded, ▸ when collapsed.
    SideRow(
        label = (if (children.isEmpty()) "" else if (open) "▾ " else "▸ ") + book.name,
        active = model.filter == NotesFilter.Book(book.id),
        count = model.countIn(book.id),
        indent = depth,
        onClick = {
            model.filter = NotesFilter.Book(book.id)
            if (children.isNotEmpty()) model.toggleExpanded(book.id)
        },
        trailing = {
            TeddIconButton(onClick = { model.renamingBook = book }) {
                TeddIcon("edit", size = 12.dp, color = TeddTokens.inkMuted)
            }
        },
    )
    // Children are composed only while expanded, one indent level deeper.
    if (open) for (c in children) BookRow(model, c, depth + 1, seen)
}

// ── Liste ────────────────────────────────────────────────────

@Composable
private fun NoteList(model: NotesModel, compact: Boolean, modifier: Modifier = Modifier.fillMaxSize(), onOpen: (String) -> Unit) {
    Column(modifier.padding(TeddSpace.s3), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            TeddSearchField(model.search, { model.search = it }, "Rechercher", Modifier.weight(1f))
            NotesSortButton(model)
            if (model.canImport) NotesImportButton(model)
        }
        // The compact layout has no sidebar, so filters move into this menu.
        if (compact) FilterMenu(model)
        // In the trash, the new-note button is replaced by "empty trash", which appears only when
        // there is something to empty. It asks for confirmation through confirmEmptyTrash.
        if (model.inTrash) {
            if (model.trash.isNotEmpty()) {
                TeddButton("Vider la corbeille", onClick = { model.confirmEmptyTrash = true }, kind = TeddButtonKind.Danger, icon = "trash")
            }
        } else {
            TeddButton("Nouvelle note", onClick = { model.newNote() }, kind = TeddButtonKind.Primary, icon = "plus", modifier = Modifier.fillMaxWidth())
        }
        // The weighted scroll column fills what the search row and buttons leave.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            val notes = model.visible
            if (notes.isEmpty()) Text("Aucune note.", style = TeddType.caption, color = TeddTokens.inkMuted)
            val current = model.selected?.id
            // The highlight is shown only in the wide layout, where the opened note stays visible
            // next to the list.
            for (n in notes) NoteRow(n, n.id == current && !compact) { onOpen(n.id) }
        }
    }
}

/** Filtres en menu, pour le petit écran sans barre latérale. */
@Composable
private fun FilterMenu(model: NotesModel) {
    var open by remember { mutableStateOf(false) }
    // A Book filter whose id bookName can't resolve falls back to the generic "Dossier" label.
    val label = when (val f = model.filter) {
        NotesFilter.All -> "Toutes"
        NotesFilter.Pinned -> "Épinglées"
        NotesFilter.Favorites -> "Favorites"
        NotesFilter.Trash -> "Corbeille"
        is NotesFilter.Tag -> "#" + f.name
        is NotesFilter.Book -> model.bookName(f.id) ?: "Dossier"
    }
    Box {
        TeddButton(label, onClick = { open = true }, kind = TeddButtonKind.Secondary)
        DropdownMenu(open, onDismissRequest = { open = false }) {
            val pick: (NotesFilter) -> Unit = { model.filter = it; open = false }
            DropdownMenuItem({ Text("Toutes") }, { pick(NotesFilter.All) })
            DropdownMenuItem({ Text("Épinglées") }, { pick(NotesFilter.Pinned) })
            DropdownMenuItem({ Text("Favorites") }, { pick(NotesFilter.Favorites) })
            // bookPaths gives each notebook with a display path, which keeps nested folders
            // distinct in the flat menu.
            for ((b, path) in model.bookPaths()) DropdownMenuItem({ Text(path) }, { pick(NotesFilter.Book(b.id)) })
            for ((t, _) in model.tags) DropdownMenuItem({ Text("#$t") }, { pick(NotesFilter.Tag(t)) })
            // This entry doesn't go through pick, so the current filter stays; creatingUnder is
            // cleared so the new folder is a root.
            DropdownMenuItem({ Text("Nouveau dossier") }, { open = false; model.creatingUnder = null; model.creatingBook = true })
            DropdownMenuItem({ Text("Corbeille") }, { pick(NotesFilter.Trash) })
        }
    }
}

@Composable
private fun NoteRow(note: Note, selected: Boolean, onClick: () -> Unit) {
    // Locked state is read from the stored body, so the list shows it whether or not the note is
    // unlocked in the editor.
    val locked = NoteLock.isLocked(note.body)
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .clickable(onClick = onClick)
            .padding(TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // noteColor returns null for no colour, and then no dot is drawn.
            noteColor(note.color)?.let { ColorDot(it) }
            // The pin and favourite flags are Long columns, so 1L means set.
            if (note.is_pinned == 1L) TeddIcon("pin", size = 12.dp, color = TeddTokens.inkMuted)
            if (locked) TeddIcon("lock", size = 12.dp, color = TeddTokens.inkMuted)
            Text(
                note.title.orEmpty().ifBlank { "Sans titre" }, style = TeddType.bodyStrong, color = TeddTokens.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            if (note.is_favorite == 1L) TeddIcon("star", size = 12.dp, color = TeddTokens.inkMuted)
        }
        // The snippet is the first non-blank trimmed line of portableBody; for example "\n  #
        // Idées\nsuite" gives "# Idées". A locked note shows fixed text instead of any of its
        // stored body.
        val snippet = if (locked) "Note verrouillée" else NoteExport.portableBody(note.body).lineSequence()
            .map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        if (snippet.isNotEmpty()) {
            Text(snippet, style = TeddType.caption, color = TeddTokens.inkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ── Éditeur ──────────────────────────────────────────────────

@Composable
private fun NoteEditor(model: NotesModel, note: Note, compact: Boolean, onBack: (() -> Unit)?, openMap: (Note) -> Unit) {
    val pad = if (compact) TeddSpace.s4 else TeddSpace.s6
    Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        if (onBack != null) TeddButton("Retour", onClick = onBack, kind = TeddButtonKind.Ghost)
        // The order matters: a deleted note goes to TrashedNote first, even when locked. A locked
        // note counts as open only when its id is in model.unlocked.
        when {
            note.is_deleted != 0L -> TrashedNote(model, note)
            NoteLock.isLocked(note.body) && note.id !in model.unlocked -> {
                Text(note.title.orEmpty().ifBlank { "Sans titre" }, style = TeddType.title1, color = TeddTokens.ink)
                LockedNoteBody(model, note)
            }
            else -> key(note.id) { OpenNote(model, note, compact, openMap) }
        }
    }
}

@Composable
private fun TrashedNote(model: NotesModel, note: Note) {
    Text(note.title.orEmpty().ifBlank { "Sans titre" }, style = TeddType.title1, color = TeddTokens.ink)
    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        TeddButton("Restaurer", onClick = { model.restoreNote(note) }, kind = TeddButtonKind.Primary)
        TeddButton("Supprimer définitivement", onClick = { model.confirmForget = note }, kind = TeddButtonKind.Danger, icon = "trash")
    }
    // A locked trashed note shows only its title and actions, never its body.
    if (!NoteLock.isLocked(note.body)) {
        Text(NoteExport.portableBody(note.body), style = TeddType.body, color = TeddTokens.inkMuted)
    }
}

@Composable
private fun ColumnScope.OpenNote(model: NotesModel, note: Note, compact: Boolean, openMap: (Note) -> Unit) {
    // Local state below (draft, history, locking) is reset on each note switch, because the caller
    // wraps this in key(note.id).
    val draft = rememberNoteDraft(note, model)
    // Une note déverrouillée se referme dès qu'on la quitte.
    DisposableEffect(note.id) { NoteEditorDisposable(model, note) }
    var history by remember { mutableStateOf(false) }
    var locking by remember { mutableStateOf(false) }
    // This is the stored body: while the note is unlocked the draft holds plain text, but the note
    // still counts as locked here.
    val locked = NoteLock.isLocked(note.body)

    NoteActions(model, note, draft, openMap, onHistory = { history = true }, onLock = { locking = true })
    // Edits only change draft.title; rememberNoteDraft's snapshot flow is what saves them.
    BasicTextField(
        value = draft.title,
        onValueChange = { draft.title = it },
        singleLine = true,
        textStyle = TeddType.title1.copy(color = TeddTokens.ink),
        cursorBrush = SolidColor(TeddTokens.ink),
        decorationBox = { inner ->
            if (draft.title.isEmpty()) Text("Titre", style = TeddType.title1, color = TeddTokens.inkSubtle)
            inner()
        },
        modifier = Modifier.fillMaxWidth(),
    )
    NoteTags(note, model)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The format bar exists only in writing mode; otherwise a spacer keeps the toggle at the
        // end.
        if (draft.writing) {
            NoteFormatBar(
                draft.body,
                modifier = Modifier.weight(1f),
                compact = compact,
                // Ni dessin ni image dans une note verrouillée : ils ne seraient pas chiffrés.
                onDraw = if (locked) null else ({ model.startDrawing(note, draft.body) }),
                onImage = if (locked) null else ({ model.addImage(note, draft.body) }),
                linkTitles = { q ->
                    val k = NoteLinks.key(q)
                    model.titles.filter { NoteLinks.key(it).contains(k) && it != draft.title }.distinct().take(8)
                },
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The label names the mode the tap switches to.
        TeddButton(if (draft.writing) "Lire" else "Écrire", onClick = { draft.writing = !draft.writing }, kind = TeddButtonKind.Ghost)
    }
    // fill = false lets the column be as short as its content while still capping it at the
    // remaining height, so long bodies scroll.
    Column(Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        if (draft.writing) {
            // This is the state-based text field: ListContinuation rewrites input as it is typed,
            // and markdownShortcuts adds key handling on the same state.
            BasicTextField(
                state = draft.body,
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).markdownShortcuts(draft.body),
                textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink),
                cursorBrush = SolidColor(TeddTokens.ink),
                inputTransformation = ListContinuation,
                decorator = NoteBodyDecorator(draft.body),
            )
        } else {
            NoteReading(model, note, draft)
        }
        // Backlinks show under the body in both writing and reading modes.
        Backlinks(model, note)
    }
    // Both dialogs live in this note's scope, so switching notes closes them.
    if (history) NoteHistoryDialog(model.db, note, draft) { history = false }
    if (locking) LockNoteDialog(model, note, draft) { locking = false }
}

@Composable
private fun NoteActions(
    model: NotesModel,
    note: Note,
    draft: NoteDraft,
    openMap: (Note) -> Unit,
    onHistory: () -> Unit,
    onLock: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    var more by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    val locked = NoteLock.isLocked(note.body)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        // bookName returns null for notes without a folder, which shows "Sans dossier".
        Text(
            model.bookName(note.parent_id) ?: "Sans dossier", style = TeddType.caption, color = TeddTokens.inkMuted,
            modifier = Modifier.weight(1f),
        )
        TeddIconButton(onClick = { model.togglePin(note) }, active = note.is_pinned == 1L) { TeddIcon("pin", size = 16.dp) }
        TeddIconButton(onClick = { model.toggleFavorite(note) }, active = note.is_favorite == 1L) { TeddIcon("star", size = 16.dp) }
        NoteColorButton(note, model)
        // The mind-map button appears only when mindMapOf finds a map for this note.
        model.mindMapOf(note)?.let { map ->
            TeddButton(map.title, onClick = { openMap(note) }, kind = TeddButtonKind.Ghost, icon = "mindmap")
        }
        Box {
            TeddIconButton(onClick = { more = true }, active = more) { TeddIcon("more", size = 16.dp) }
            DropdownMenu(more, onDismissRequest = { more = false }) {
                DropdownMenuItem({ Text("Déplacer vers un dossier") }, { more = false; moving = true })
                DropdownMenuItem({ Text("Dupliquer") }, { more = false; model.duplicate(note) })
                DropdownMenuItem({ Text("Historique") }, { more = false; onHistory() })
                // Removing the lock hands the model the draft's current title and plain text.
                if (!locked) {
                    DropdownMenuItem({ Text("Verrouiller") }, { more = false; onLock() })
                } else {
                    DropdownMenuItem({ Text("Retirer le verrou") }, {
                        more = false
                        model.removeLock(note, draft.title, draft.body.text.toString())
                    })
                }
                // Export entries are hidden while the note is locked.
                if (!locked) {
                    DropdownMenuItem({ Text("Exporter en Markdown") }, {
                        more = false
                        model.exportMarkdown(note) { clipboard.setText(AnnotatedString(it)) }
                    })
                    if (model.canExportPdf) DropdownMenuItem({ Text("Exporter en PDF") }, { more = false; model.exportPdf(note) })
                }
                // This only sets confirmDelete; the move to the trash happens from the
                // confirmation dialog in NotesDialogs.
                DropdownMenuItem({ Text("Mettre à la corbeille") }, { more = false; model.confirmDelete = note })
            }
            // A second menu anchored to the same box; it opens after the first closes through the
            // moving flag.
            DropdownMenu(moving, onDismissRequest = { moving = false }) {
                // A null folder id moves the note out of any folder.
                DropdownMenuItem({ Text("Sans dossier") }, { moving = false; model.moveTo(note, null) })
                for ((b, path) in model.bookPaths()) {
                    DropdownMenuItem({ Text(path) }, { moving = false; model.moveTo(note, b.id) })
                }
            }
        }
    }
}

/** Lecture : texte avec liens [[titre]] suivis, dessins et images ouvrables. */
@Composable
private fun NoteReading(model: NotesModel, note: Note, draft: NoteDraft) {
    // Reading uses the draft's text rather than note.body, so it reflects unsaved edits and an
    // unlocked note's plain text.
    val text = draft.body.text.toString()
    // The body is re-split only when its text changes.
    val parts = remember(text) { readingParts(text) }
    val inks = NoteAttachments.inks(note.attachments)
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        if (text.isBlank()) Text("Note vide.", style = TeddType.body, color = TeddTokens.inkSubtle)
        for (p in parts) when (p) {
            is ReadingPart.Text -> LinkedText(p.text) { model.followLink(it) }
            is ReadingPart.Ink -> {
                // A drawing id missing from the attachments, or one that fails to decode, gives
                // null and a placeholder. The box stays clickable, so the drawing can still be
                // opened.
                val d = inks[p.id]?.let(InkCodec::decode)
                Box(Modifier.widthIn(max = 640.dp).fillMaxWidth().clickable { model.openDrawing(note, p.id, draft.body) }) {
                    if (d != null) InkView(d, Modifier.fillMaxWidth())
                    else Text("(dessin vide)", style = TeddType.caption, color = TeddTokens.inkMuted)
                }
            }
            is ReadingPart.File -> NoteImage(model.db, p.id) { model.viewing = Triple(note.id, p.id, draft.body) }
        }
    }
}

/** Le corps découpé en blocs de texte, lignes de dessin et lignes d'image. */
internal fun readingParts(text: String): List<ReadingPart> {
    // Consecutive ordinary lines build up into one Text block. A line that refers to a drawing or
    // a file ends the block and becomes its own part. For example, "ab\nXXXXX\ncd", where the
    // middle line is a drawing, gives Text("ab", 0), Ink, then Text("cd", 9).
    val out = mutableListOf<ReadingPart>()
    val buf = StringBuilder()
    var start = 0
    var pos = 0
    fun flush() {
        // Blocks made only of whitespace are dropped, and trailing newlines are trimmed from kept
        // blocks.
        if (buf.isNotBlank()) out += ReadingPart.Text(buf.toString().trimEnd('\n'), start)
        buf.clear()
    }
    // A trailing newline yields an empty last line, which joins the buffer and is dropped at the
    // final flush if nothing else is there.
    for (line in text.split('\n')) {
        // The drawing check comes first, so a line matching both patterns counts as a drawing.
        val ink = MarkdownEdits.inkIdOf(line)
        val file = MarkdownEdits.fileIdOf(line)
        when {
            ink != null -> { flush(); out += ReadingPart.Ink(ink) }
            file != null -> { flush(); out += ReadingPart.File(file) }
            else -> { if (buf.isEmpty()) start = pos; buf.append(line).append('\n') }
        }
        // The +1 accounts for the '\n' that split removed.
        pos += line.length + 1
    }
    flush()
    return out
}

@Composable
private fun LinkedText(text: String, onLink: (String) -> Unit) {
    // The colour is read outside remember and used as a key, so a theme change rebuilds the spans.
    val linkColor = TeddTokens.link
    val annotated = remember(text, linkColor) {
        buildAnnotatedString {
            var last = 0
            // This is the same link pattern NoteLinks uses: a title with no brackets and no
            // newline.
            for (m in Regex("""\[\[([^\[\]\n]+)]]""").findAll(text)) {
                append(text.substring(last, m.range.first))
                // The raw, untrimmed title is shown and passed to onLink; only the brackets are
                // dropped from the display.
                val title = m.groupValues[1]
                withLink(
                    LinkAnnotation.Clickable(title, TextLinkStyles(SpanStyle(color = linkColor))) { onLink(title) },
                ) { append(title) }
                // range.last is inclusive, so the next plain segment starts one past it.
                last = m.range.last + 1
            }
            // This appends the text after the last link, or the whole text when there are no
            // links.
            append(text.substring(last))
        }
    }
    Text(annotated, style = TeddType.bodyLg, color = TeddTokens.ink)
}

@Composable
private fun Backlinks(model: NotesModel, note: Note) {
    val links = model.backlinks(note)
    // With no backlinks the section, heading included, is not drawn.
    if (links.isEmpty()) return
    Column(Modifier.padding(top = TeddSpace.s4), verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
        Text("Mentionnée dans", style = TeddType.label, color = TeddTokens.inkMuted)
        for (n in links) {
            Text(
                n.title.orEmpty().ifBlank { "Sans titre" }, style = TeddType.body, color = TeddTokens.link,
                modifier = Modifier.clickable { model.openNote(n.id) },
            )
        }
    }
}

// ── Dialogues ────────────────────────────────────────────────

@Composable
private fun NotesDialogs(model: NotesModel) {
    model.drawing?.let { session ->
        key(session) {
            InkEditor(
                initial = session.initial,
                budget = session.budget,
                onSave = { model.saveDrawing(session, it) },
                onDelete = { model.deleteDrawing(session) },
                onClose = { model.closeDrawing(session, it) },
                onReadText = if (HandwritingReader.available) {
                    { d, text, replace -> model.placeReadText(session, d, text, replace) }
                } else null,
            )
        }
    }
    // Only the image id is used here; removeViewedImage reads the rest from model.viewing.
    model.viewing?.let { (_, id, _) ->
        NoteImageViewer(model.db, id, onRemove = { model.removeViewedImage() }, onClose = { model.viewing = null })
    }
    if (model.creatingBook) {
        BookDialog(
            title = model.creatingUnderName()?.let { "Sous-dossier de « $it »" } ?: "Nouveau dossier",
            book = null,
            onConfirm = { name, icon, color -> model.createBook(name, icon, color) },
            onClose = { model.creatingBook = false; model.creatingUnder = null },
        )
    }
    model.renamingBook?.let { book ->
        BookDialog(
            title = "Dossier",
            book = book,
            onConfirm = { name, icon, color -> model.updateBook(book, name, icon, color) },
            onDelete = { model.deleteBook(book) },
            onSub = { model.renamingBook = null; model.creatingUnder = book.id; model.creatingBook = true },
            onClose = { model.renamingBook = null },
        )
    }
    // Each confirmation dialog is shown while its model field is set; dismissing it clears that
    // field.
    model.confirmDelete?.let { n ->
        TeddConfirmDialog(
            title = "Mettre à la corbeille ?",
            message = "« ${n.title.orEmpty().ifBlank { "Sans titre" }} » restera dans la corbeille un moment.",
            confirmLabel = "Corbeille",
            onConfirm = { model.deleteNote(n) },
            onDismiss = { model.confirmDelete = null },
        )
    }
    model.confirmForget?.let { n ->
        TeddConfirmDialog(
            title = "Supprimer définitivement ?",
            message = "« ${n.title.orEmpty().ifBlank { "Sans titre" }} » ne pourra plus être restaurée.",
            confirmLabel = "Supprimer",
            onConfirm = { model.forgetNote(n) },
            onDismiss = { model.confirmForget = null },
        )
    }
    if (model.confirmEmptyTrash) {
        TeddConfirmDialog(
            title = "Vider la corbeille ?",
            message = "Les ${model.trash.size} notes de la corbeille seront supprimées définitivement.",
            confirmLabel = "Vider",
            onConfirm = { model.emptyTrash() },
            onDismiss = { model.confirmEmptyTrash = false },
        )
    }
}
