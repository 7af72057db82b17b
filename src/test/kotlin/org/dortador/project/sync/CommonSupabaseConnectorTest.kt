/*
 * Checks the connector that links a Supabase project from the Backup screen's form, against a
 * loopback HTTP server bound to a free port. A request whose apikey header equals the expected key
 * gets 200 and an empty JSON array, and any other key gets 401 with a PostgREST-style error body.
 * One test shows a refused key comes back as an error message, with the settings and bindings
 * untouched. The other shows that the good key returns null, turns sync on in the settings and
 * hands over bindings whose state reports sync as enabled.
 */
package org.dortador.project.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import com.valriza.db.TeddDatabase
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.settings.SyncBindings

/** Connecting a Supabase project from the Backup screen's form. */
class CommonSupabaseConnectorTest {

    /**
     * The only apikey value the server accepts; the rejection test sends a different string of the
     * same shape to get the 401 path.
     */
    private val key = "good-anon-key-0123456789"

    /** A loopback PostgREST that answers every read with no rows, and 401 to any other key. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A context on "/" catches every path, so whichever table the connector reads during its
        // check gets this answer.
        createContext("/") { ex ->
            val ok = ex.requestHeaders.getFirst("apikey") == key
            val body = (if (ok) "[]" else """{"code":"PGRST301","details":null,"hint":null,"message":"Invalid API key"}""").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length is sent before the body is written, so it must equal body.size exactly.
            ex.sendResponseHeaders(if (ok) 200 else 401, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Built from the port the OS assigned to port 0, which is known once the server is created.
     */
    private val url = "http://127.0.0.1:${server.address.port}"
    /**
     * This scope is handed to the connector; stop cancels it after each test so no connector work
     * outlives the server.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop(0)
    }

    private fun database(): TeddDatabase {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        TeddDatabase.Schema.create(driver)
        return TeddDatabase(driver)
    }

    @Test
    fun aRejectedKeyIsRefusedWithItsMessageAndNothingIsSaved() = runBlocking {
        val settings = AppSettings()
        var bindings: SyncBindings? = null
        // The callback records whatever bindings the connector publishes, so a null afterwards
        // means none were published.
        val connector = CommonSupabaseConnector(database(), settings, scope, { bindings = it })

        val err = connector.connect(url, "wrong-anon-key-0123456789")

        // connect returns null on success and a message on failure; the message is passed as the
        // assertion text so a wrong one is printed.
        assertTrue(err!!.startsWith("Clé anon refusée"), err)
        assertEquals("", settings.supabaseUrl)
        assertNull(bindings)
    }

    @Test
    fun connectingSavesTheProjectAndTurnsSyncOn() = runBlocking {
        val settings = AppSettings()
        var bindings: SyncBindings? = null
        val connector = CommonSupabaseConnector(database(), settings, scope, { bindings = it })

        // A null result is the success signal.
        assertNull(connector.connect(url, key))

        assertTrue(connector.isConnected)
        assertTrue(settings.syncEnabled)
        // The screen reads the toggle from the bindings' state, not from the settings.
        assertTrue(bindings!!.state.value.enabled)
    }
}
