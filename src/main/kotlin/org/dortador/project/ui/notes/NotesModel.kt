package org.dortador.project.ui.notes

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.Mind_map
import com.valriza.db.Mind_map_node
import com.valriza.db.Note
import com.valriza.db.Notebook
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis
import org.dortador.project.portfolio.export.PortfolioExporters
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.notes.ink.InkCodec
import org.dortador.project.ui.notes.ink.InkDrawing
import org.dortador.project.ui.notes.ink.NoteAttachments
import org.dortador.project.ui.skills.joinTags
import org.dortador.project.ui.skills.parseTags

/**
 * Modèle d'écran du module Notes : flux observés, sélection, filtres et
 * écritures (édition différée, corbeille, épinglage, dossiers, dessins).
 */
class NotesModel(
    internal val repos: TeddRepositories,
    private val scope: CoroutineScope,
) {
    // ── Données ──────────────────────────────────────────────

    private fun <T> hot(flow: Flow<List<T>>): StateFlow<List<T>> =
        flow.stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Upstream queries stay active for 5 s after the last collector leaves, and each flow starts
     * as an empty list.
     */
    internal val notesFlow = hot(repos.notes.observeAll())
    internal val trashFlow = hot(repos.notes.observeTrash())
    internal val booksFlow = hot(repos.notebooks.observeAll())
    internal val mindMapsFlow = hot(repos.mindMaps.observeAll())
    internal val mindMapNodesFlow = hot(repos.db.mindMapNodeQueries.selectAll().asFlow().mapToList(Dispatchers.Default))

    var notes by mutableStateOf<List<Note>>(emptyList())
    var trash by mutableStateOf<List<Note>>(emptyList())
    var books by mutableStateOf<List<Notebook>>(emptyList())
    var filter by mutableStateOf<NotesFilter>(NotesFilter.All)
    var selectedId by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var sort by mutableStateOf(NotesSort.Modified)
    var creatingBook by mutableStateOf(false)
    var renamingBook by mutableStateOf<Notebook?>(null)
    var confirmDelete by mutableStateOf<Note?>(null)
    var confirmForget by mutableStateOf<Note?>(null)
    var confirmEmptyTrash by mutableStateOf(false)

    val inTrash: Boolean get() = filter is NotesFilter.Trash

    /** Dossiers ouverts dans l'arbre. */
    var expanded by mutableStateOf<Set<String>>(emptySet())
    /** Dossier où rattacher le prochain « Nouveau dossier » (null = racine). */
    var creatingUnder by mutableStateOf<String?>(null)

    var mindMaps by mutableStateOf<List<Mind_map>>(emptyList())
    var mindMapNodes by mutableStateOf<List<Mind_map_node>>(emptyList())
    /**
     * Writes run on their own scope. The SupervisorJob keeps one failed write from cancelling the
     * others.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * At most one delayed text write per note id.
     */
    private val pending = mutableMapOf<String, Job>()

    /**
     * Notes verrouillées actuellement lisibles : id de note → clé déverrouillée.
     * Portée par le modèle → une re-composition ne verrouille rien.
     */
    var unlocked by mutableStateOf<Map<String, NoteLock.Unlocked>>(emptyMap())
    val snackbar = TeddSnackbarState()

    // ── Affichage d'image ─────────────────────────────────────
    /** Image affichée : id de la note, id du fichier et état du corps. */
    var viewing by mutableStateOf<Triple<String, String, TextFieldState>?>(null)

    /** Note à montrer, demandée par [openNote]. */
    var openRequest by mutableStateOf<String?>(null)

    // ── Dessin ──────────────────────────────────────────────
    /** Session de dessin en cours, null hors dessin. */
    var drawing by mutableStateOf<DrawingSession?>(null)

    /** Place restante pour le tracé [inkId] : budget total moins les autres tracés de la note. */
    private fun budgetFor(note: Note, inkId: String) =
        600_000 - NoteAttachments.inks(note.attachments)
            .filterKeys { it != inkId }.values.sumOf { it.length }

    private val live get() = notes.filter { it.is_deleted == 0L }

    /**
     * Folders are ordered by `order_index`, then by name.
     */
    private val liveBooks
        get() = books.filter { it.is_deleted == 0L }
            .sortedWith(compareBy<Notebook> { it.order_index }.thenBy { it.name })

    /** Dossiers sans parent vivant. */
    val roots get() = liveBooks.filter { b -> b.parent_id == null || liveBooks.none { it.id == b.parent_id } }

    fun childrenOf(bookId: String): List<Notebook> =
        liveBooks.filter { it.parent_id == bookId }

    /** Le dossier et tous ses descendants : sélectionner un parent montre tout le sous-arbre. */
    private fun withDescendants(bookId: String): Set<String> {
        // The walk runs at most once per live folder, and `acc.add` drops ids already seen, so a
        // parent cycle cannot loop forever. Example: A → B → C gives the frontiers [A], [B], [C],
        // then empty, and returns {A, B, C}.
        var frontier = listOf(bookId)
        val acc = linkedSetOf(bookId)
        repeat(liveBooks.size) {
            frontier = frontier.flatMap { id -> childrenOf(id).map { it.id } }
                .filter { acc.add(it) }
            if (frontier.isEmpty()) return acc
        }
        return acc
    }

    fun toggleExpanded(bookId: String) {
        expanded = if (bookId in expanded) expanded - bookId else expanded + bookId
    }

    /** Notes de la vue courante, filtrées par la recherche et triées. */
    val visible: List<Note>
        get() {
            val base = when (val f = filter) {
                NotesFilter.All -> live
                NotesFilter.Pinned -> live.filter { it.is_pinned == 1L }
                NotesFilter.Favorites -> live.filter { it.is_favorite == 1L }
                // The trash view uses its own list rather than `live`, and is left in the order it
                // arrives.
                NotesFilter.Trash -> trash
                is NotesFilter.Tag -> live.filter { f.name in parseTags(it.tags) }
                is NotesFilter.Book -> {
                    val ids = withDescendants(f.id)
                    live.filter { it.parent_id in ids }
                }
            }
            // The bodies of locked notes are never searched, because their stored text is sealed.
            // Titles, tags and the folder name still match.
            val query = search.trim().lowercase()
            val filtered = if (query.isEmpty()) base else base.filter { note ->
                (note.title ?: "").lowercase().contains(query)
                    || (!NoteLock.isLocked(note.body) && note.body.lowercase().contains(query))
                    || (note.tags ?: "").lowercase().contains(query)
                    || (bookName(note.parent_id) ?: "").lowercase().contains(query)
            }
            // La corbeille n'est pas retriée.
            if (filter is NotesFilter.Trash) return filtered
            // Pinned notes always come first, because 1 sorts before 0 in descending order.
            val pinned = compareByDescending<Note> { it.is_pinned }
            return filtered.sortedWith(
                when (sort) {
                    NotesSort.Modified -> pinned.thenByDescending { it.updated_at }
                    NotesSort.Created -> pinned.thenByDescending { it.created_at }
                    // Blank titles sort last (false before true), then titles are compared
                    // case-insensitively.
                    NotesSort.Title -> pinned.thenBy { it.title.isNullOrBlank() }
                        .thenBy { (it.title ?: "").lowercase() }
                },
            )
        }

    /**
     * When `selectedId` is null or hidden by the current view, the first visible note is shown
     * instead.
     */
    val selected: Note? get() = visible.find { it.id == selectedId } ?: visible.firstOrNull()

    /**
     * The count includes notes in every subfolder.
     */
    fun countIn(bookId: String): Int {
        val ids = withDescendants(bookId)
        return live.count { it.parent_id in ids }
    }
    /**
     * Looks up every folder, deleted ones too, so a note still shows the name of a trashed folder.
     */
    fun bookName(id: String?) = books.find { it.id == id }?.name
    fun book(id: String?) = books.find { it.id == id }

    /** Vrai si un dossier vivant a un parent vivant. */
    val hasNested: Boolean
        get() = liveBooks.any { it.parent_id != null && liveBooks.any { p -> p.id == it.parent_id } }

    /** Tags avec leur compte, du plus fréquent au moins fréquent (puis ordre alphabétique). */
    val tags: List<Pair<String, Int>>
        get() = live.flatMap { parseTags(it.tags) }.groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key to it.value }

    /** Chaque dossier vivant avec son chemin depuis la racine ; un cycle n'est parcouru qu'une fois. */
    fun bookPaths(): List<Pair<Notebook, String>> {
        // `vus` makes each folder appear once even if parents form a cycle. Example path: "Work ›
        // Projects".
        val acc = mutableListOf<Pair<Notebook, String>>()
        val vus = mutableSetOf<String>()
        fun descend(book: Notebook, path: String) {
            if (!vus.add(book.id)) return
            acc += book to path
            childrenOf(book.id).forEach { descend(it, path + " › " + it.name) }
        }
        roots.forEach { descend(it, it.name) }
        return acc
    }

    /** La carte mentale qui porte [note], si la note est rattachée à un nœud. */
    fun mindMapOf(note: Note): Mind_map? {
        if (note.parent_kind != ParentKind.MindMapNode.raw) return null
        val node = mindMapNodes.firstOrNull { it.id == note.parent_id } ?: return null
        return mindMaps.firstOrNull { it.id == node.map_id }
    }

    fun select(id: String) { selectedId = id }

    fun newNote() {
        // The filter is captured at click time. The new note inherits the folder, pin, favourite
        // or tag of the current view, so it appears in that view.
        val f = filter
        val bookId = (f as? NotesFilter.Book)?.id
        scope.launch {
            val kind = if (bookId == null) ParentKind.Standalone else ParentKind.Notebook
            val id = repos.notes.create(
                parentKind = kind,
                body = "",
                parentId = bookId,
                title = "",
                isPinned = f is NotesFilter.Pinned,
                isFavorite = f is NotesFilter.Favorites,
                tags = (f as? NotesFilter.Tag)?.name,
                orderIndex = 0L,
            )
            selectedId = id
        }
    }

    /** Écriture différée : chaque frappe annule l'écriture en attente de la note. */
    fun edit(note: Note, title: String, body: String) {
        // L'éditeur manipule le texte en clair : une note déverrouillée en
        // mémoire est rescellée avant l'écriture.
        val opened = unlocked[note.id]
        // The stored text is computed now, not when the write runs. A relock during the delay does
        // not change what gets written.
        val stored = if (opened == null) body
            else NoteLock.reseal(opened, body) ?: body
        // Each keystroke cancels the previous pending write, so only the last edit within
        // `WRITE_DELAY_MS` reaches the database.
        pending.remove(note.id)?.cancel()
        pending[note.id] = writer.launch {
            delay(WRITE_DELAY_MS)
            repos.notes.updateText(note.id, title, stored)
        }
    }

    // ── Verrouillage ────────────────────────────────────────────
    // Le chiffrement tourne sur Default.

    fun unlockNote(note: Note, passphrase: String, onResult: (Boolean) -> Unit) {
        scope.launch {
            val opened = withContext(Dispatchers.Default) {
                NoteLock.unlock(passphrase, note.body)
            }
            // The key is kept only on success. A wrong passphrase reports false and changes
            // nothing.
            if (opened != null) unlocked = unlocked + (note.id to opened)
            onResult(opened != null)
        }
    }

    fun lockNote(
        note: Note,
        title: String,
        plain: String,
        passphrase: String,
        onDone: (refusal: String?) -> Unit,
    ) {
        // A refusal ends here, before any pending write is touched or anything is encrypted.
        NoteLock.refusal(plain, note.attachments)?.let { onDone(it); return }
        // The pending write is cancelled first, so a delayed plaintext write cannot land after the
        // locked body.
        pending.remove(note.id)?.cancel()
        scope.launch {
            val (body, opened) = withContext(Dispatchers.Default) {
                NoteLock.lock(passphrase, plain)
            }
            // Order matters here: the locked body is stored, then the biometric data is refreshed,
            // and only then is the opened key kept in memory.
            repos.notes.updateText(note.id, title, body)
            withContext(Dispatchers.Default) { BiometricUnlock.refresh(note) }
            unlocked = unlocked + (note.id to opened)
            snackbar.show("Note verrouillée")
            onDone(null)
        }
    }

    /** Retrait du verrou : le texte clair est réécrit tel quel. */
    fun removeLock(note: Note, title: String, plain: String) {
        // Dropping the entry from `unlocked` stops later edits from being resealed with the old
        // key.
        pending.remove(note.id)?.cancel()
        unlocked = unlocked - note.id
        scope.launch { repos.notes.updateText(note.id, title, plain) }
        snackbar.show("Verrou retiré")
    }

    /** Oublie la lecture en mémoire d'une note. */
    fun relock(noteId: String) {
        // The guard avoids reassigning the state when there is nothing to forget.
        if (noteId in unlocked) unlocked = unlocked - noteId
    }

    fun toggleFavorite(note: Note) {
        // The new value is computed from the note snapshot: 0 becomes true.
        scope.launch { repos.notes.setFavorite(note.id, note.is_favorite == 0L) }
    }

    fun addTag(note: Note, tag: String) {
        // The typed text goes through the same parser as stored tags. `distinct` keeps an existing
        // tag from being added twice.
        val next = parseTags(note.tags) + parseTags(tag)
        scope.launch { repos.notes.setTags(note.id, joinTags(next.distinct())) }
    }

    fun removeTag(note: Note, tag: String) {
        scope.launch { repos.notes.setTags(note.id, joinTags(parseTags(note.tags) - tag)) }
    }

    /** Tags existants qui complètent [typed] — suggestions d'autocomplétion. */
    fun suggestTags(note: Note, typed: String): List<String> {
        // An empty input suggests nothing. Exact matches and tags already on the note are
        // excluded, and at most 5 are kept in frequency order.
        val q = typed.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val mine = parseTags(note.tags).toSet()
        return tags.map { it.first }
            .filter { it.startsWith(q) && it != q && it !in mine }
            .take(5)
    }

    fun setColor(note: Note, color: String?) {
        scope.launch { repos.notes.setColor(note.id, color) }
    }

    fun duplicate(note: Note) {
        scope.launch { selectedId = repos.notes.duplicate(note) }
    }

    val db: TeddDatabase get() = repos.db

    // ── Images ───────────────────────────────────────────────────

    fun addImage(note: Note, body: TextFieldState) {
        scope.launch {
            pickImageInto(repos.db, note, body)?.let {
                snackbar.show(it, 3500L)
            }
        }
    }

    /** Supprime l'image affichée : ref retirée du texte, fichiers jetés. */
    fun removeViewedImage() {
        val (noteId, file, body) = viewing ?: return
        // The reference is removed from the text right away. The files are deleted later, on the
        // writer.
        body.format { t, s, e -> MdEdit(MarkdownEdits.removeFile(t, file), s, e) }
        writer.launch { NoteImages.remove(repos.db, noteId, file) }
        viewing = null
    }

    // ── Export & import Markdown ─────────────────────────────────

    /** Vrai sur les plateformes qui savent écrire un PDF. */
    val canExportPdf: Boolean get() = PortfolioExporters.savePdf != null

    /** Vrai sur les plateformes qui savent ouvrir un .md. */
    val canImport: Boolean get() = NoteImportPicker.pick != null

    /** La note en Markdown : fichier, partage, sinon presse-papiers. */
    fun exportMarkdown(note: Note, copy: (String) -> Unit) {
        // The Markdown is built from the note as passed in, before the coroutine runs.
        val md = NoteExport.markdown(note)
        // Save dialog first, else sharing, else the clipboard.
        scope.launch { exportMarkdown(this@NotesModel, note, md, copy) }
    }

    /** Exporte la note en PDF, datée du jour. */
    fun exportPdf(note: Note) {
        val savePdf = PortfolioExporters.savePdf ?: return
        // Days since the epoch, counted in UTC. Example: 1 728 000 000 000 ms gives day 20 000. A
        // formatting failure leaves the date empty.
        val today = TeddDates.formatShort(
            TeddDates.isoFromDays((nowMillis() / 86_400_000).toInt()),
        ).orEmpty()
        val doc = NoteExport.document(note, bookName(note.parent_id), today)
        scope.launch { exportPdf(this@NotesModel, savePdf, note, doc) }
    }

    /** Importe un .md comme nouvelle note, puis l'ouvre. */
    fun importMarkdown() {
        val pick = NoteImportPicker.pick ?: return
        val f = filter
        val bookId = (f as? NotesFilter.Book)?.id
        scope.launch {
            // A failing or cancelled pick yields null, and then no note is created.
            val imported = runCatching { pick() }.getOrNull() ?: return@launch
            val (title, body) = NoteExport.fromMarkdown(imported.first, imported.second)
            val kind = if (bookId == null) ParentKind.Standalone else ParentKind.Notebook
            val id = repos.notes.create(
                parentKind = kind,
                body = body,
                parentId = bookId,
                title = title,
            )
            openNote(id)
            snackbar.show("« $title » importée")
        }
    }

    // ── Liens entre notes ───────────────────────────────────────

    /** Titres des notes qu'un lien peut cibler : vivantes, nommées. */
    val titles: List<String> get() = live.mapNotNull { it.title?.takeIf { t -> t.isNotBlank() } }

    /** La note portant [title] — la plus récente en cas de doublon de nom. */
    fun noteTitled(title: String): Note? {
        val key = NoteLinks.key(title)
        // Titles are compared through `NoteLinks.key`. When several notes match, the one with the
        // latest `updated_at` wins.
        return live.filter { NoteLinks.key(it.title ?: "") == key }.maxByOrNull { it.updated_at }
    }

    /** Les notes non verrouillées qui mentionnent [note], les plus récentes d'abord. */
    fun backlinks(note: Note): List<Note> {
        val title = note.title ?: ""
        // An untitled note has no backlinks. The note itself and locked notes are never counted.
        if (title.isBlank()) return emptyList()
        return live
            .filter { it.id != note.id && !NoteLock.isLocked(it.body)
                && NoteLinks.mentions(it.body, title) }
            .sortedByDescending { it.updated_at }
    }

    /**
     * Ouvre une note où qu'elle soit : si la vue courante la cache, filtre et
     * recherche sont remis à zéro.
     */
    fun openNote(id: String) {
        // The filter and search are reset only when the target note is hidden by them.
        if (visible.none { it.id == id }) {
            filter = NotesFilter.All
            search = ""
        }
        selectedId = id
        openRequest = id
    }

    /** Suit un lien [[titre]] : ouvre la note, ou la crée. */
    fun followLink(title: String) {
        // An existing note is opened directly. Otherwise a standalone note is created with the
        // trimmed title.
        noteTitled(title)?.let { openNote(it.id); return }
        scope.launch {
            val id = repos.notes.create(
                parentKind = ParentKind.Standalone,
                body = "",
                title = title.trim(),
            )
            openNote(id)
        }
    }

    // ── Dessin ──────────────────────────────────────────────────

    /** Nouveau tracé : marqueur inséré au curseur, puis session ouverte. */
    fun startDrawing(note: Note, body: TextFieldState) {
        // The marker is inserted at the cursor before the session opens, so the ink already has a
        // line in the body.
        val inkId = newId("ink")
        body.format { t, s, _ -> MarkdownEdits.block(t, s, MarkdownEdits.inkRef(inkId)) }
        drawing = DrawingSession(note.id, inkId, InkDrawing.Empty, body, budgetFor(note, inkId))
    }

    /** Réouvre le tracé [inkId] d'une note existante. */
    fun openDrawing(note: Note, inkId: String, body: TextFieldState) {
        // A missing or undecodable ink id opens as an empty drawing.
        val drawing = NoteAttachments.inks(note.attachments)[inkId]?.let(InkCodec::decode)
            ?: InkDrawing.Empty
        this.drawing = DrawingSession(note.id, inkId, drawing, body, budgetFor(note, inkId))
    }

    /** Persiste le tracé d'une session, sur le writer comme les notes ; un tracé vide est retiré. */
    fun saveDrawing(session: DrawingSession, d: InkDrawing) {
        // An empty drawing encodes to null, which removes its attachment instead of storing an
        // empty one.
        val encoded = if (d.isEmpty) null else InkCodec.encode(d)
        writer.launch {
            repos.notes.updateAttachments(session.noteId) {
                NoteAttachments.withInk(it, session.inkId, encoded)
            }
        }
    }

    /**
     * Ferme la session : dernière sauvegarde, ou — tracé vidé jusqu'au dernier
     * coup — la ligne-marqueur du corps retirée avec les octets.
     */
    fun closeDrawing(session: DrawingSession, d: InkDrawing) {
        // The drawing is saved before the marker is removed, so the bytes and the body line go
        // together.
        saveDrawing(session, d)
        if (d.isEmpty) {
            session.body.format { t, s, e -> MdEdit(MarkdownEdits.removeInk(t, session.inkId), s, e) }
        }
        this.drawing = null
    }

    /** Supprimer le tracé ouvert : vidage, donc marqueur et octets retirés. */
    fun deleteDrawing(session: DrawingSession) {
        // Deleting reuses the close path with no strokes, which removes both the marker and the
        // stored bytes.
        closeDrawing(session, session.initial.with(emptyList()))
    }

    /** Texte reconnu posé à côté de son tracé ; [replace] vide le tracé. */
    fun placeReadText(session: DrawingSession, d: InkDrawing, text: String, replace: Boolean) {
        session.body.format { t, s, e ->
            MdEdit(MarkdownEdits.besideInk(t, session.inkId, text, replace), s, e)
        }
        // With `replace`, the close gets an empty drawing, so the ink bytes and marker are
        // dropped.
        closeDrawing(session, if (replace) d.with(emptyList()) else d)
    }

    /** Purge des tracés stockés dont le corps n'a plus de ligne-marqueur. */
    fun pruneOrphanInks(note: Note) {
        // Nothing is written when no ink is orphaned. Otherwise every orphan is removed in a
        // single update.
        val orphans = NoteAttachments.orphanInks(note.attachments, note.body)
        if (orphans.isEmpty()) return
        writer.launch {
            repos.notes.updateAttachments(note.id) { raw ->
                orphans.fold(raw) { acc, inkId -> NoteAttachments.withInk(acc, inkId, null) }
            }
        }
    }

    fun togglePin(note: Note) {
        scope.launch { repos.notes.setPinned(note.id, note.is_pinned == 0L) }
    }

    fun moveTo(note: Note, bookId: String?) {
        scope.launch {
            val kind = if (bookId == null) ParentKind.Standalone else ParentKind.Notebook
            repos.notes.setParent(note.id, kind, bookId)
        }
    }

    fun deleteNote(note: Note) {
        // The pending write is cancelled so a delayed text update does not run after the soft
        // delete.
        pending.remove(note.id)?.cancel()
        scope.launch { repos.notes.softDelete(note.id) }
        // Clearing the selection lets `selected` fall back to the first visible note.
        if (selectedId == note.id) selectedId = null
        confirmDelete = null
    }

    fun restoreNote(note: Note) {
        scope.launch { repos.notes.restore(note.id) }
        if (selectedId == note.id) selectedId = null
    }

    /** Suppression définitive. */
    fun forgetNote(note: Note) {
        scope.launch { repos.notes.deleteForever(note.id) }
        if (selectedId == note.id) selectedId = null
        confirmForget = null
    }

    fun emptyTrash() {
        scope.launch { repos.notes.emptyTrash() }
        // The selection is cleared even when it was not in the trash.
        selectedId = null
        confirmEmptyTrash = false
    }

    // ── Dossiers ──────────────────────────────────────────────

    fun createBook(name: String, icon: String, color: String) {
        if (name.isBlank()) return
        // `creatingUnder` is read before it is reset below.
        val parent = creatingUnder
        scope.launch {
            // The order index is the count of all folders, deleted ones included.
            repos.notebooks.create(name.trim(), icon, color, parent, books.size.toLong())
        }
        // Le parent s'ouvre pour montrer le nouveau sous-dossier.
        if (parent != null) expanded = expanded + parent
        creatingBook = false
        creatingUnder = null
    }

    /** Nom du dossier où rattacher le prochain ajout. */
    fun creatingUnderName(): String? = creatingUnder?.let(::bookName)

    fun updateBook(book: Notebook, name: String, icon: String, color: String) {
        if (name.isBlank()) return
        scope.launch {
            // Renaming keeps the folder's parent and order.
            repos.notebooks.update(book.id, name.trim(), icon, color, book.parent_id, book.order_index)
        }
        renamingBook = null
    }

    fun deleteBook(book: Notebook) {
        scope.launch {
            // On vide le dossier sans détruire son contenu : ses notes deviennent
            // autonomes et ses sous-dossiers passent à la racine.
            live.filter { it.parent_id == book.id }.forEach { moveTo(it, null) }
            childrenOf(book.id).forEach { child ->
                repos.notebooks.update(
                    child.id, child.name, child.icon, child.color, null, child.order_index,
                )
            }
            // The folder is soft-deleted last, after its contents have been moved out.
            repos.notebooks.softDelete(book.id)
        }
        // A view filtered on the deleted folder falls back to All.
        if (filter == NotesFilter.Book(book.id)) filter = NotesFilter.All
        renamingBook = null
    }

    companion object {
        /** Délai avant écriture : laisse taper sans réécrire la note à chaque frappe. */
        private const val WRITE_DELAY_MS: Long = 300

        /** Couleurs proposées pour une note. */
        val noteColors = listOf(
            "#EF4444", "#F59E0B", "#10B981", "#0EA5E9", "#6366F1", "#EC4899",
        )

        /** Icônes de dossier proposées (clés stables). */
        val bookIcons = listOf(
            "book", "notes", "spark", "target", "heart", "flame",
            "home", "users", "wallet", "calendar", "list", "focus",
        )
    }
}
