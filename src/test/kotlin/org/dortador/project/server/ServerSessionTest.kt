/*
 * Drives ServerSession and its API client against an HTTP server started in-process on a free
 * loopback port for each test. Each server gets a fresh data directory and one-second access
 * tokens. Sessions keep their tokens in an in-memory store and can take an injected clock. Every
 * authenticated call goes through authed, which hands the call the API and the current token. The
 * tests cover accounts, token renewal and revocation, mutation push and pull between devices,
 * files through signed URLs, the assistant's streamed answer, and the login model composed without
 * a UI.
 */
package org.dortador.project.server

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.createRepositories
import org.dortador.project.db.repo.LoginResult
import org.dortador.project.ui.login.LoginModel
import org.dortador.project.ui.login.rememberLoginModel
import tedd.standin.Settings
import tedd.standin.StandIn
import tedd.standin.startStandIn

/** The client's session and API against the server stand-in (stubs/server), started in-process on loopback. */
class ServerSessionTest {
    private lateinit var server: StandIn
    private lateinit var http: HttpClient
    private lateinit var dir: java.io.File
    /**
     * The URL is computed on each use, because port 0 leaves the actual port unknown until the
     * server has started.
     */
    private val url get() = "http://127.0.0.1:${server.port}"

    /**
     * Each session gets its own map, so every session() starts signed out and shares no tokens
     * with the others.
     */
    private class MemoryStore : ServerStore {
        val values = mutableMapOf<String, String>()
        override suspend fun get(key: String) = values[key]
        override suspend fun set(key: String, value: String) { values[key] = value }
        override suspend fun delete(key: String) { values.remove(key) }
    }

    private fun session(clock: () -> Long = System::currentTimeMillis) =
        ServerSession(httpClient = http, store = MemoryStore(), deviceName = "test", platform = "linux", serverUrl = url, clock = clock)

    @BeforeTest
    fun start() {
        dir = Files.createTempDirectory("standin").toFile()
        // Port 0 asks for any free port, and the one-second access token lets the renewal test see
        // a token lapse on the server.
        server = startStandIn(Settings(port = 0, dataDir = dir, accessTtlSeconds = 1))
        http = HttpClient(CIO) { install(HttpTimeout) }
    }

    @AfterTest
    fun stop() {
        http.close()
        server.stop()
        dir.deleteRecursively()
    }

    @Test
    fun signUpThenSignInOnAnotherDevice() = runBlocking {
        val first = session()
        // The email is trimmed and lowercased, and the first account on a fresh server is supra.
        first.signUp(url, " Ada@Example.org ", "motdepasse1")
        assertTrue(first.connected)
        assertEquals("ada@example.org", first.email)
        assertTrue(first.isSupra, "the first account is supra_user")

        val second = session()
        // A wrong password raises ServerException with code invalid_credentials and leaves this
        // session signed out.
        assertFailsWith<ServerException> { second.signIn(url, "ada@example.org", "mauvais-mot") }
            .also { assertEquals("invalid_credentials", it.code) }
        assertFalse(second.connected)
        second.signIn(url = url, email = "ada@example.org", password = "motdepasse1")
        // Signing in with the same credentials on a second device gives the same user id.
        assertEquals(first.userId, second.userId)
        // authed passes the current token to the call, here me, and returns the call's result.
        assertEquals("ada@example.org", second.authed { api, token -> api.me(token) }.email)
    }

    @Test
    fun staleAccessTokenIsRenewedOnInvalidToken() = runBlocking {
        // The session's clock is set back after sign-up, so it keeps its access token while the
        // server (1 s) lets it lapse: the call meets 401 invalid_token, renews and retries.
        var now = System.currentTimeMillis()
        val s = session { now }
        s.signUp(url, "bob@example.org", "motdepasse1")
        now -= 60_000
        Thread.sleep(1_200)
        assertEquals(s.userId, s.authed { api, token -> api.me(token) }.user_id)

        // Once an account's sessions are revoked, its renewal fails and the session signs out.
        val other = session().apply { signUp(url, "eve@example.org", "motdepasse1") }
        // s signed up first on this test's server and revokes the other account's sessions through
        // the API.
        s.authed { api, token -> api.revokeAccount(token, other.userId) }
        assertFailsWith<ServerException> { other.authed { api, token -> api.me(token) } }
        assertFalse(other.connected)
    }

    @Test
    fun pushFromOneDeviceIsPulledByTheOther() = runBlocking {
        val a = session().apply { signUp(url, "c@example.org", "motdepasse1") }
        val b = session().apply { signIn(url, "c@example.org", "motdepasse1") }
        val id = "0b6f4c1e-8d3a-4f53-9a4e-2f1c6a7d9e10"
        // The millisecond time sits above the low 16 bits, which hold a counter. Shifting hlc + 1
        // right by 16 gives back 1_700_000_000_000, the deleted_at checked below.
        val hlc = 1_700_000_000_000L shl 16
        fun mutation(op: String, tick: Long) = buildJsonObject {
            // Both mutations target the same note id, and the delete's HLC is one tick later, so
            // it comes after the upsert.
            put("mutation_id", "m-$op"); put("entity", "note"); put("id", id); put("hlc", hlc + tick); put("op", op)
            if (op == "upsert") put("fields", buildJsonObject { put("title", "Courses"); put("body", "pain") })
        }
        val acks = a.authed { api, t -> api.push(t, buildJsonArray { add(mutation("upsert", 0)); add(mutation("delete", 1)) }) }
        assertEquals(listOf("applied", "applied"), acks["acks"]!!.jsonArray.map { it.jsonObject["result"]!!.jsonPrimitive.content })

        val page = b.authed { api, t -> api.pull(t, 0, 1000) }
        // B receives a single change for the note: the upsert's fields, with the delete's time as
        // deleted_at.
        val change = page["changes"]!!.jsonArray.single().jsonObject
        assertEquals("Courses", change["fields"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        assertEquals(1_700_000_000_000L, change["deleted_at"]!!.jsonPrimitive.content.toLong())
        assertTrue(a.authed { api, t -> api.pull(t, 0, 1000) }["changes"]!!.jsonArray.isEmpty(), "own changes are not sent back")

        val refused = a.authed { api, t ->
            api.push(t, buildJsonArray { add(buildJsonObject { put("mutation_id", "x"); put("entity", "note"); put("id", "7d1e4f2a-0c3b-4a5d-8e6f-9a0b1c2d3e4f"); put("hlc", hlc); put("op", "delete") }) })
        }["acks"]!!.jsonArray.single().jsonObject
        // Deleting an id the server has never seen is refused per mutation, with reason not_found,
        // inside an otherwise normal response.
        assertEquals("not_found", refused["reason"]!!.jsonPrimitive.content)
    }

    @Test
    fun fileGoesUpAndComesDownThroughSignedUrls() = runBlocking {
        val a = session().apply { signUp(url, "d@example.org", "motdepasse1") }
        val b = session().apply { signIn(url, "d@example.org", "motdepasse1") }
        val id = "5e2b9c7a-1f4d-4e8b-a3c6-0d9e8f7a6b5c"
        // Upload takes three steps: ask for a signed URL, PUT the bytes to it, then mark the file
        // complete. Completing a second time fails with already_uploaded.
        val target = a.authed { api, t -> api.fileUploadUrl(t, id) }
        // No token is used here; only the signed URL is sent.
        a.authed { api, _ -> api.putSigned(target.url, "bonjour".toByteArray(), "text/plain") }
        a.authed { api, t -> api.fileComplete(t, id) }
        assertEquals("already_uploaded", assertFailsWith<ServerException> { a.authed { api, t -> api.fileComplete(t, id) } }.code)
        val down = b.authed { api, t -> api.fileDownloadUrl(t, id) }
        // The other device reads the same bytes back through a download URL.
        assertEquals("bonjour", b.authed { api, _ -> api.getSigned(down.url) }.decodeToString())
    }

    @Test
    fun assistantStreamsAnAnswerWithItsSources() = runBlocking {
        val s = session().apply { signUp(url, "e@example.org", "motdepasse1") }
        val skill = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        val resource = "2b3c4d5e-6f7a-4b8c-9d0e-1f2a3b4c5d6e"
        val conversation = "3c4d5e6f-7a8b-4c9d-0e1f-2a3b4c5d6e7f"
        fun upsert(entity: String, id: String, vararg fields: Pair<String, String>) = buildJsonObject {
            // Every record uses HLC 1 shl 16, which is time 1 with counter 0.
            put("mutation_id", "m-$id"); put("entity", entity); put("id", id); put("hlc", 1L shl 16); put("op", "upsert")
            put("fields", buildJsonObject { fields.forEach { (k, v) -> put(k, v) } })
        }
        s.authed { api, t ->
            api.push(t, buildJsonArray {
                add(upsert("skill", skill, "name" to "Piano"))
                // The resource body has two paragraphs, and the answer is checked to contain text
                // from the second one.
                add(upsert("skill_resource", resource, "skill_id" to skill, "title" to "Doigtés",
                    "body" to "Les gammes se jouent lentement.\n\nLe pouce passe sous la main après le mi."))
                add(upsert("assistant_conversation", conversation, "skill_id" to skill))
            })
        }
        s.authed { api, t -> api.saveAssistantModel(t, "http://127.0.0.1:1/v1", "local", "openai", 8192, null) }
        val events = mutableListOf<Pair<String, String>>()
        // Each streamed event arrives as an event name plus its data string, and the events are
        // collected in arrival order.
        s.authed { api, t -> api.ask(t, skill, conversation, "Quand passe le pouce ?") { e, d -> events += e to d } }

        // The stream opens with message and then sources, ends with done, and the sources data
        // contains the resource id.
        assertEquals(listOf("message", "sources"), events.take(2).map { it.first })
        assertEquals("done", events.last().first)
        assertTrue(resource in events[1].second)
        // Delta events carry JSON with a text field, and their texts joined in order form the
        // answer.
        val text = events.filter { it.first == "delta" }.joinToString("") {
            kotlinx.serialization.json.Json.parseToJsonElement(it.second).jsonObject["text"]!!.jsonPrimitive.content
        }
        assertTrue("Le pouce passe sous la main" in text, text)
    }

    /** Composes without a UI: enough to run rememberLoginModel as the login screen does. */
    private object NoNodes : AbstractApplier<Unit>(Unit) {
        /**
         * Every tree operation does nothing, because composing the login model needs a composition
         * but no nodes.
         */
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    @Test
    fun wrongPasswordIsRefusedWhileConnectedWithThatEmail() = runBlocking<Unit> {
        val s = session()
        s.signUp(url, "lea@exemple.com", "motdepasse1")
        val repos = createRepositories(DatabaseDriverFactory(DatabaseDriverFactory.IN_MEMORY))
        // A local account with the same email and the right password exists, so only the wrong
        // password stands between the model and a login.
        repos.accounts.signup("lea@exemple.com", "motdepasse1")
        var logins = 0
        lateinit var model: LoginModel
        // A Recomposer on the test's coroutine context lets the composition run without a UI, and
        // both are torn down in finally.
        val recomposer = Recomposer(coroutineContext)
        val composition = Composition(NoNodes, recomposer)
        try {
            composition.setContent {
                CompositionLocalProvider(LocalServerSession provides s) {
                    // rememberLoginModel reads the connected session through LocalServerSession,
                    // and onLogin counts the logins.
                    model = rememberLoginModel(repos.accounts, null) { logins++ }
                }
            }
            model.init()
            model.editPassword("mauvais1")
            model.submit()
            // Polls every 20 ms, for up to 10 seconds, until either a login happens or an error
            // message is set, since the submit's result comes later.
            withTimeout(10_000) { while (logins == 0 && model.errorMessage == null) delay(20) }
            assertEquals(0, logins)
            // The local account must still accept the right password afterwards.
            assertTrue(repos.accounts.loginWithPassword("lea@exemple.com", "motdepasse1") is LoginResult.Success)
        } finally {
            // Disposing the composition and cancelling the recomposer leave no composition work
            // running after the test.
            composition.dispose()
            recomposer.cancel()
        }
    }
}
