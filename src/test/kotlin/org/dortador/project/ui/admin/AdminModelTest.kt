/*
 * Drives AdminModel against a server started in-process on a temporary directory, with a fresh
 * server, HTTP client, local database and model before each test. Before each test, the first
 * account is signed up, which the setup comment says becomes the supra_user. Model actions launch
 * coroutines under job, so each test calls settle() after an action and before reading the model's
 * fields. The image picker hook is swapped for one returning a fixed PNG. After each test the hook
 * is cleared, model work is cancelled, the client and server are stopped and the directory is
 * deleted.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.ParentKind
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.createRepositories
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStore
import tedd.standin.Settings
import tedd.standin.StandIn
import tedd.standin.startStandIn

/** The admin jobs through [AdminModel], against the server stand-in (stubs/server) started in-process. */
class AdminModelTest {
    /**
     * These lateinit fields are all set in start before each test runs.
     */
    private lateinit var server: StandIn
    private lateinit var http: HttpClient
    private lateinit var dir: File
    private lateinit var session: ServerSession
    private lateinit var repos: TeddRepositories
    private lateinit var model: AdminModel
    /**
     * job is the parent of the model's scope: settle waits on its children and stop cancels it.
     */
    private val job = SupervisorJob()
    /**
     * A getter, because the port is known only after start has launched the server.
     */
    private val url get() = "http://127.0.0.1:${server.port}"

    /**
     * Each session gets its own map-backed store, so sessions built by session() share no stored
     * values.
     */
    private class MemoryStore : ServerStore {
        val values = mutableMapOf<String, String>()
        override suspend fun get(key: String) = values[key]
        override suspend fun set(key: String, value: String) { values[key] = value }
        override suspend fun delete(key: String) { values.remove(key) }
    }

    /**
     * Wall-clock time is passed as the session's clock.
     */
    private fun session() = ServerSession(http, MemoryStore(), "test", "linux", url, System::currentTimeMillis)

    /**
     * A 2×2 RGB image encoded once as PNG; the picker returns it, and the gallery test compares
     * downloaded bytes against it.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Waits until every task the model started (and those they started) has ended. */
    private fun settle() = runBlocking {
        // A joined task may launch new ones on the model's scope before it ends, so the loop
        // re-reads the active children until none are left.
        while (true) {
            val running = job.children.filter { it.isActive }.toList()
            if (running.isEmpty()) break
            running.forEach { it.join() }
        }
    }

    @BeforeTest
    fun start() {
        dir = Files.createTempDirectory("admin").toFile()
        // Port 0 lets the OS pick a free port, and the server's data goes under the temporary
        // directory.
        server = startStandIn(Settings(port = 0, dataDir = File(dir, "server")))
        http = HttpClient(CIO) { install(HttpTimeout) }
        // The first account on the server is its supra_user.
        session = session().apply { runBlocking { signUp(url, "admin@example.org", "motdepasse1") } }
        // The local database file also lives in the temporary directory, so stop deletes it.
        repos = createRepositories(DatabaseDriverFactory(File(dir, "tedd.db").path))
        model = AdminModel(session, CoroutineScope(job + Dispatchers.IO), repos)
        // Photo and gallery actions get the PNG without any dialog.
        TeddImagePicker.pick = { PickedImage(png, "image/png") }
    }

    @AfterTest
    fun stop() {
        // The picker hook is cleared so later tests do not inherit it.
        TeddImagePicker.pick = null
        // Remaining model tasks are cancelled before the client and server they use are closed.
        job.cancel()
        http.close()
        server.stop()
        dir.deleteRecursively()
    }

    @Test
    fun accountsAreCreatedLimitedRevokedAndDeleted() {
        model.create("lea@example.org", "motdepasse1"); settle()
        // accounts is null until the model has loaded it; settle has already run the create and
        // its refresh.
        val lea = model.accounts!!.single { it.email == "lea@example.org" }
        // A separate session signed in as the new account lets the test check the revoke from that
        // account's side.
        val leaSession = session().apply { runBlocking { signIn(url, "lea@example.org", "motdepasse1") } }

        model.setQuota(lea, 5); settle()
        // The quota is given in MiB: 5 becomes 5 × 1024 × 1024 = 5,242,880 bytes.
        assertEquals(5L * 1024 * 1024, model.accounts!!.single { it.id == lea.id }.storage_limit_bytes)

        model.revoke(lea); settle()
        // Once revoked, the account's own authenticated call fails with a ServerException.
        assertFailsWith<ServerException> { runBlocking { leaSession.authed { api, t -> api.me(t) } } }

        model.delete(lea); settle()
        assertTrue(model.accounts!!.none { it.email == "lea@example.org" })
        assertNull(model.formError)
    }

    @Test
    fun statsCountTheSignUpsByWeek() {
        // A second sign-up, added to the admin account from start, gives the two accounts counted
        // below.
        session().apply { runBlocking { signUp(url, "zoe@example.org", "motdepasse1") } }
        model.load(); settle()
        val stats = model.stats!!
        assertEquals(2L, stats.accounts)
        // The weekly buckets add up to the same two sign-ups.
        assertEquals(2L, stats.signups_by_week.sumOf { it.accounts })
    }

    @Test
    fun aLocalNoteIsPublishedPreviewedFeaturedAndUnpublished() {
        val localId = runBlocking { repos.notes.create(ParentKind.Standalone, "Le corps", title = "Mon article") }
        // Opening the publish form for "note" loads the sources, each pairing a local id with a
        // server id.
        model.openPublish(PublicationForm.Content("note")); settle()
        val source = model.sources.single { it.localId == localId }
        // The device's sync has sent the note to the server under its server id.
        runBlocking {
            // The test pushes the note itself, as the device's sync would, under the source's
            // server id, so the server has content to publish.
            session.authed { api, t ->
                api.push(t, buildJsonArray {
                    add(buildJsonObject {
                        put("mutation_id", "m1"); put("entity", "note"); put("id", source.serverId)
                        // The hlc is a millisecond time shifted left by 16 bits.
                        put("hlc", 1_700_000_000_000L shl 16); put("op", "upsert")
                        put("fields", buildJsonObject { put("title", "Mon article"); put("body", "Le corps") })
                    })
                })
            }
        }

        model.publish(source, "mon-article", "fr", null); settle()
        // A successful publish closes the form.
        assertNull(model.form)
        val p = model.publications!!.single { it.source_kind == "note" }
        assertTrue(p.online)

        model.openPreview(p); settle()
        assertEquals("Le corps", model.preview!!.body)
        // The preview path is built from the language and slug given to publish.
        assertEquals("/fr/blog/mon-article", model.preview!!.path)

        model.setFeatured(p, true); settle()
        assertEquals(listOf(p.id), model.featured("note").map { it.id })

        model.unpublish(p); settle()
        assertFalse(model.publications!!.single { it.id == p.id }.online)
    }

    @Test
    fun anArticleIsDraftedPublishedReopenedAndDeleted() {
        model.newDraft("note", "fr")
        // ed is the same editor object the model later updates, so its id and dirty flag can be
        // read after saving.
        val ed = model.editor!!
        ed.title = "Brouillon"
        ed.slug = "brouillon"
        ed.body.setTextAndPlaceCursorAtEnd("Du texte")

        model.saveEditor(); settle()
        // The first save gives the draft its server id and clears dirty, and saveEditor() without
        // an argument leaves it offline.
        val id = assertNotNull(ed.id)
        assertFalse(ed.dirty)
        assertFalse(model.publications!!.single { it.id == id }.online)

        // saveEditor(true) saves the same publication and puts it online.
        model.saveEditor(true); settle()
        assertTrue(model.publications!!.single { it.id == id }.online)

        model.closeEditor(); settle()
        model.openEditor(model.publications!!.single { it.id == id }); settle()
        // After close and reopen, the body is read back from the server's copy.
        assertEquals("Du texte", model.editor!!.body.text.toString())

        model.deleteEditor(); settle()
        assertNull(model.editor)
        assertTrue(model.publications!!.none { it.id == id })
    }

    @Test
    fun aPageIsSavedAsDraftThenOnline() {
        // A null id creates the page as a draft; the second call passes the draft's id and updates
        // the same publication.
        model.savePage(null, "a-propos", "fr", "À propos", "Bonjour", "about", null, published = false); settle()
        val draft = model.publications!!.single { it.role == "about" && it.lang == "fr" }
        assertFalse(draft.online)

        model.savePage(draft.id, "a-propos", "fr", "À propos", "Bonjour", "about", null, published = true); settle()
        assertTrue(model.publications!!.single { it.id == draft.id }.online)
    }

    @Test
    fun examplesAreFilledThenRemoved() {
        model.fillExamples(); settle()
        assertTrue(model.publications!!.any { it.example })

        model.removeExamples(); settle()
        assertTrue(model.publications!!.none { it.example })
    }

    @Test
    fun downloadsAndPortraitPhotosAreSaved() {
        // The downloads map is keyed by platform, and site reflects it after the refresh.
        model.saveDownloads(mapOf("linux" to "https://exemple.org/tedd.deb")); settle()
        assertEquals("https://exemple.org/tedd.deb", model.site!!.downloads["linux"])

        // choosePhoto takes its image from the picker hook and stores it in slot 1.
        model.choosePhoto(1); settle()
        assertEquals(listOf(1), model.site!!.photos.map { it.slot })

        model.removePhoto(1); settle()
        assertTrue(model.site!!.photos.isEmpty())
    }

    @Test
    fun galleryImagesAreAddedShownAndDeleted() {
        // addToGallery also uses the picker hook, so the single file's bytes must equal png.
        model.addToGallery(); settle()
        val f = model.files!!.single()
        assertContentEquals(png, runBlocking { model.galleryBytes(f) })

        model.deleteFromGallery(f); settle()
        assertTrue(model.files!!.isEmpty())
    }
}
