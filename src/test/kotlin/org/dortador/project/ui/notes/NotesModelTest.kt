/*
 * Runs NotesModel through editing, search, links, locking, trash, notebooks, drawings and markdown
 * import and export on an in-memory database. Model calls launch writes in the shared scope.
 * settle waits for them and reloads notes, trash and notebooks into the model as the screen would,
 * before assertions read derived values such as visible or backlinks. newNote chains creation, an
 * edit and two settles to give each test the id of a titled note.
 */
package org.dortador.project.ui.notes

import androidx.compose.foundation.text.input.TextFieldState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.portfolio.export.PortfolioExporters
import org.dortador.project.ui.notes.ink.InkPoint
import org.dortador.project.ui.notes.ink.InkStroke
import org.dortador.project.ui.notes.ink.InkTool
import org.dortador.project.ui.notes.ink.NoteAttachments
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NotesModelTest {
    private val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = NotesModel(repos, scope)
    /** The model's shared flows run in [scope] for good; only the jobs started later are waited for. */
    private val sharing = scope.coroutineContext.job.children.toSet()

    @AfterTest
    fun stop() = scope.cancel()

    /** Waits for the model's writes (the delayed text write included), then reloads as the screen does. */
    private suspend fun settle() {
        delay(700)
        // Repeats until no job outside sharing is active, because jobs may still be launched while
        // an earlier set is being joined.
        while (scope.coroutineContext.job.children.any { it.isActive && it !in sharing }) {
            scope.coroutineContext.job.children.filter { it !in sharing }.forEach { it.join() }
        }
        model.notes = repos.notes.observeAll().first()
        model.trash = repos.notes.observeTrash().first()
        model.books = repos.notebooks.observeAll().first()
    }

    private suspend fun newNote(title: String, body: String = ""): String {
        model.newNote()
        settle()
        val note = model.selected!!
        model.edit(note, title, body)
        settle()
        return note.id
    }

    @Test
    fun `a new note is edited, found by search and sorted by title`() = runBlocking {
        newNote("Zèbre", "rayures")
        newNote("Abeille", "miel et ruche")
        model.sort = NotesSort.Title
        // Sort and search are applied to the reloaded notes, so changing them needs no settle; the
        // search term matches body text as well as titles.
        assertEquals(listOf("Abeille", "Zèbre"), model.visible.map { it.title })
        model.search = "ruche"
        assertEquals(listOf("Abeille"), model.visible.map { it.title })
    }

    @Test
    fun `a wiki link makes a backlink and following an unknown title creates the note`() = runBlocking {
        val target = newNote("Cible")
        // The link is written in lower case yet counts as a backlink to the note titled Cible, so
        // titles are matched without regard to case.
        newNote("Source", "voir [[cible]] pour la suite")
        val cible = model.notes.first { it.id == target }
        assertEquals(listOf("Source"), model.backlinks(cible).map { it.title })

        // Following a title that no note has creates that note and selects it, and noteTitled
        // finds it in a different case.
        model.followLink("Nouvelle page")
        settle()
        assertEquals(model.noteTitled("nouvelle page")?.id, model.selectedId)
    }

    @Test
    fun `a locked note opens only with its passphrase and the lock can be removed`() = runBlocking {
        val id = newNote("Secret", "texte clair")
        val note = model.notes.first { it.id == id }
        // Starts non-null, so a null afterwards proves the callback ran and reported no refusal.
        var refusal: String? = "pending"
        model.lockNote(note, "Secret", "texte clair", "phrase longue") { refusal = it }
        settle()
        assertNull(refusal)
        val locked = model.notes.first { it.id == id }
        assertTrue(NoteLock.isLocked(locked.body))
        // The stored body carries the lock marker and none of the plain text.
        assertFalse(locked.body.contains("texte clair"))

        // Relocking first drops any unlocked copy, so the unlocks below really test the
        // passphrase.
        model.relock(id)
        var ok: Boolean? = null
        model.unlockNote(locked, "mauvaise phrase") { ok = it }
        settle()
        assertEquals(false, ok)
        model.unlockNote(locked, "phrase longue") { ok = it }
        settle()
        assertEquals(true, ok)
        // The plain text is held in unlocked under the note's id, while the stored body stays
        // locked.
        assertEquals("texte clair", model.unlocked[id]?.plain)

        model.removeLock(locked, "Secret", "texte clair")
        settle()
        assertEquals("texte clair", model.notes.first { it.id == id }.body)
    }

    @Test
    fun `trash, restore, delete forever and empty the trash`() = runBlocking {
        val a = newNote("A")
        val b = newNote("B")
        model.deleteNote(model.notes.first { it.id == a })
        settle()
        assertEquals(listOf(a), model.trash.map { it.id })
        model.restoreNote(model.trash.first())
        settle()
        assertTrue(model.trash.isEmpty())
        model.deleteNote(model.notes.first { it.id == a })
        model.deleteNote(model.notes.first { it.id == b })
        settle()
        // forgetNote deletes one trashed note for good, leaving B for emptyTrash.
        model.forgetNote(model.trash.first { it.id == a })
        settle()
        assertEquals(listOf(b), model.trash.map { it.id })
        model.emptyTrash()
        settle()
        assertTrue(model.trash.isEmpty())
    }

    @Test
    fun `a note moved into a sub-notebook shows under its parent notebook`() = runBlocking {
        model.createBook("Travail", "book", "#0EA5E9")
        settle()
        val parent = model.roots.single()
        // Setting creatingUnder makes the next book a child of that parent.
        model.creatingUnder = parent.id
        model.createBook("Projets", "book", "#0EA5E9")
        settle()
        val child = model.childrenOf(parent.id).single()
        val id = newNote("Plan")
        model.moveTo(model.notes.first { it.id == id }, child.id)
        settle()
        model.filter = NotesFilter.Book(parent.id)
        // A Book filter on the parent also includes notes in its child books, and countIn counts
        // them too.
        assertEquals(listOf(id), model.visible.map { it.id })
        assertEquals(1, model.countIn(parent.id))

        model.deleteBook(child)
        settle()
        // Deleting a book keeps its notes and clears their notebook link.
        assertNull(model.notes.first { it.id == id }.parent_id)
    }

    @Test
    fun `pin, favourite, tags, colour and duplicate`() = runBlocking<Unit> {
        val id = newNote("Idée")
        val note = { model.notes.first { it.id == id } }
        // note() re-reads the reloaded list on each call, so every action works on the latest
        // stored row.
        model.togglePin(note()); model.toggleFavorite(note())
        settle()
        model.addTag(note(), "projet"); settle()
        model.setColor(note(), "#EF4444"); settle()
        val n = note()
        assertEquals(1L, n.is_pinned)
        assertEquals(1L, n.is_favorite)
        assertEquals("#EF4444", n.color)
        model.filter = NotesFilter.Tag("projet")
        assertEquals(listOf(id), model.visible.map { it.id })
        model.duplicate(n)
        settle()
        // A duplicate gets the title with (copie) appended and keeps the colour.
        assertEquals(listOf("#EF4444"), model.notes.filter { it.title == "Idée (copie)" }.map { it.color })
        assertNotNull(model.tags.firstOrNull { it.first == "projet" })
    }

    @Test
    fun `editing a note keeps its previous version in the history`() = runBlocking {
        val id = newNote("Journal", "premier jet")
        model.edit(model.notes.first { it.id == id }, "Journal", "second jet")
        settle()
        val revisions = repos.db.noteRevisionQueries.selectByNote(id).executeAsList()
        // Only one revision exists: the first edit from the blank new note leaves none, and the
        // second stores the body it replaced.
        assertEquals(listOf("premier jet"), revisions.map { it.body })
    }

    @Test
    fun `a drawing is saved, reopened and deleted with its marker`() = runBlocking {
        val id = newNote("Croquis", "avant")
        // Plays the editor's text; the drawing calls insert and remove the ink marker in it.
        val body = TextFieldState("avant")
        model.startDrawing(model.notes.first { it.id == id }, body)
        val session = model.drawing!!
        val stroke = InkStroke(InkTool.Pen, InkStroke.INK, 4f, listOf(InkPoint(10f, 10f, 1f), InkPoint(50f, 40f, 1f)))
        // Closing the session with one two-point stroke saves the ink and puts its marker into
        // body; the edit that follows stores that text.
        model.closeDrawing(session, session.initial.with(listOf(stroke)))
        model.edit(model.notes.first { it.id == id }, "Croquis", body.text.toString())
        settle()
        assertNull(model.drawing)
        assertTrue(body.text.contains(MarkdownEdits.inkRef(session.inkId)))

        model.openDrawing(model.notes.first { it.id == id }, session.inkId, body)
        val reopened = model.drawing!!
        assertEquals(1, reopened.initial.strokes.size)
        assertEquals(2, reopened.initial.strokes.single().points.size)

        model.deleteDrawing(reopened)
        settle()
        assertFalse(body.text.contains(session.inkId))
        assertTrue(NoteAttachments.inks(model.notes.first { it.id == id }.attachments).isEmpty())
    }

    @Test
    fun `an imported markdown file becomes a note and exports back to markdown`() = runBlocking {
        // Both hooks are global and are replaced here, so the finally block resets them to null
        // for other tests.
        NoteImportPicker.pick = { "lecture.md" to "# Lecture\n\nUn livre à finir." }
        var saved: Pair<String, String>? = null
        PortfolioExporters.saveMarkdown = { name, text -> saved = name to text; "/tmp/$name" }
        try {
            model.importMarkdown()
            settle()
            val note = model.notes.single()
            assertEquals("Lecture", note.title)
            assertEquals("Un livre à finir.", note.body)

            model.exportMarkdown(note) { }
            settle()
            // Exporting turns the title back into a heading and ends the text with a newline.
            assertEquals("# Lecture\n\nUn livre à finir.\n", saved?.second)
            assertTrue(saved!!.first.endsWith(".md"))
        } finally {
            NoteImportPicker.pick = null
            PortfolioExporters.saveMarkdown = null
        }
    }
}
