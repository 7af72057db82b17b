/*
 * STAND-IN for the program's own server (the one behind TEDD_SERVER_URL), which can't be had.
 * It answers only the endpoints the program's client (src/main/kotlin/org/dortador/project/server/ServerApi.kt) calls,
 * with their bodies and answers, and does the work itself on loopback: accounts (PBKDF2
 * passwords, access/refresh tokens, roles user/supra_user), sync push/pull, files through signed
 * URLs, the event journal and a snapshot computed from it, the bell over /v1/ws, the site
 * (publications, pages, drafts, images, photos, downloads, examples), admin figures from its own
 * data, and an assistant WITHOUT a language model: its answer is built from the question and the
 * skill's indexed resources. Data: SQLite and files in its data folder. See stubs/server/README.md.
 */
package tedd.standin

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import kotlinx.coroutines.runBlocking

/** Settings, from the environment in [main]. */
data class Settings(
    val port: Int = 8787,
    val dataDir: File = File("standin-data"),
    /** Lifetime of an access token, in seconds. */
    val accessTtlSeconds: Long = 900,
    /** The account created with this email is supra_user; when null, the first account is. */
    val supraEmail: String? = null,
    val storageLimitBytes: Long = 1L shl 30,
    val resourceLimit: Int = 50,
)

/** A running stand-in; [port] is the one it listens on (useful when started with port 0). */
class StandIn(private val engine: EmbeddedServer<*, *>, val port: Int, val server: Server) {
    fun stop() = engine.stop(500, 2000)
}

fun startStandIn(settings: Settings): StandIn {
    val server = Server(settings)
    val engine = embeddedServer(CIO, port = settings.port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            authRoutes(server)
            syncRoutes(server)
            assistantRoutes(server)
            siteRoutes(server)
            adminRoutes(server)
        }
    }
    engine.start(wait = false)
    val port = runBlocking { engine.engine.resolvedConnectors().first().port }
    return StandIn(engine, port, server)
}

fun main() {
    val env = System.getenv()
    val settings = Settings(
        port = env["PORT"]?.toIntOrNull() ?: 8787,
        dataDir = File(env["DATA_DIR"] ?: "standin-data"),
        accessTtlSeconds = env["ACCESS_TTL_SECONDS"]?.toLongOrNull() ?: 900,
        supraEmail = env["SUPRA_EMAIL"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
        storageLimitBytes = env["STORAGE_LIMIT_BYTES"]?.toLongOrNull() ?: (1L shl 30),
        resourceLimit = env["RESOURCE_LIMIT"]?.toIntOrNull() ?: 50,
    )
    val running = startStandIn(settings)
    println("Stand-in server on http://127.0.0.1:${running.port} (data: ${settings.dataDir.absolutePath})")
    Runtime.getRuntime().addShutdownHook(Thread { running.stop() })
    Thread.currentThread().join()
}
