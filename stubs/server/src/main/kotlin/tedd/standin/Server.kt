package tedd.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** An error answered as {"error":{"code","message"}}. */
class ApiError(val status: HttpStatusCode, val code: String, message: String = code) : Exception(message)

/** Who calls, from a valid access token. */
data class Caller(val userId: String, val deviceId: String, val sessionId: String, val role: String) {
    val supra get() = role == ROLE_SUPRA
}

/** An access token held in memory: a restart of the stand-in makes clients refresh. */
private data class Access(val sessionId: String, val userId: String, val deviceId: String, val expiresAt: Long)

const val ROLE_USER = "user"
const val ROLE_SUPRA = "supra_user"

/** Shared state: the store, the tokens in memory, the open bells. */
class Server(val settings: Settings) {
    val store = Store(settings.dataDir)
    private val random = SecureRandom()
    private val access = ConcurrentHashMap<String, Access>()
    private val lastSeen = ConcurrentHashMap<String, Long>()
    private val secret: ByteArray = store.tx {
        val v = store.one("SELECT v FROM meta WHERE k = 'secret'")?.s("v") ?: token(32).also {
            store.exec("INSERT INTO meta (k, v) VALUES ('secret', ?)", it)
        }
        v.toByteArray()
    }

    /** The last change sequence number given to a synced row. */
    val seq = AtomicLong(store.long("SELECT COALESCE(MAX(seq), 0) FROM rows"))

    /** Open sockets per user, with the device that opened each. */
    val bells = ConcurrentHashMap<DefaultWebSocketServerSession, Pair<String, String>>()

    fun now(): Long = System.currentTimeMillis()
    fun uuid(): String = UUID.randomUUID().toString()
    fun token(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    // ── Passwords (PBKDF2 from the JDK) ───────────────────────────────────
    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return "pbkdf2\$$ITERATIONS\$" + b64(salt) + "\$" + b64(pbkdf2(password, salt, ITERATIONS))
    }

    fun checkPassword(password: String, stored: String): Boolean {
        val parts = stored.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val salt = Base64.getDecoder().decode(parts[2])
        val expected = Base64.getDecoder().decode(parts[3])
        return MessageDigest.isEqual(expected, pbkdf2(password, salt, parts[1].toInt()))
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // ── Tokens ────────────────────────────────────────────────────────────
    /** New token pair for a session: the answer of login, signup and refresh. */
    fun issueTokens(sessionId: String, userId: String, deviceId: String, role: String): JsonObject {
        val refresh = token()
        store.exec("UPDATE sessions SET refresh_hash = ?, last_seen = ? WHERE id = ?", sha256(refresh), now(), sessionId)
        val accessToken = token()
        access[accessToken] = Access(sessionId, userId, deviceId, now() + settings.accessTtlSeconds * 1000)
        return buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refresh)
            put("expires_in", settings.accessTtlSeconds)
            put("user_id", userId)
            put("role", role)
        }
    }

    /** The caller of a request from its bearer token; 401 invalid_token when missing, stale or revoked. */
    fun caller(call: ApplicationCall): Caller {
        val bearer = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim()
        return callerOf(bearer)
    }

    fun callerOf(bearer: String?): Caller {
        val a = bearer?.let { access[it] } ?: throw ApiError(HttpStatusCode.Unauthorized, "invalid_token", "Jeton inconnu.")
        if (now() >= a.expiresAt) {
            access.remove(bearer)
            throw ApiError(HttpStatusCode.Unauthorized, "invalid_token", "Jeton expiré.")
        }
        val row = store.one(
            "SELECT u.role FROM sessions s JOIN users u ON u.id = s.user_id WHERE s.id = ? AND s.revoked = 0", a.sessionId,
        ) ?: run {
            access.remove(bearer)
            throw ApiError(HttpStatusCode.Unauthorized, "invalid_token", "Session révoquée.")
        }
        val t = now()
        if (t - (lastSeen[a.sessionId] ?: 0L) > 60_000) {
            lastSeen[a.sessionId] = t
            store.exec("UPDATE sessions SET last_seen = ? WHERE id = ?", t, a.sessionId)
        }
        return Caller(a.userId, a.deviceId, a.sessionId, row.s("role"))
    }

    fun supra(call: ApplicationCall): Caller =
        caller(call).also { if (!it.supra) throw ApiError(HttpStatusCode.Forbidden, "forbidden", "Réservé au rôle supra_user.") }

    /** Forgets the access tokens of these sessions (logout, revoke, delete). */
    fun dropAccess(sessionIds: Set<String>) {
        access.entries.removeIf { it.value.sessionId in sessionIds }
    }

    // ── Signed URLs on this same server ───────────────────────────────────
    fun sign(op: String, id: String, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$op:$id:$exp".toByteArray()))
    }

    fun checkSigned(op: String, id: String, exp: Long?, sig: String?) {
        if (exp == null || sig == null || now() > exp ||
            !MessageDigest.isEqual(sign(op, id, exp).toByteArray(), sig.toByteArray())
        ) throw ApiError(HttpStatusCode.Forbidden, "bad_signature", "Lien signé invalide ou expiré.")
    }

    // ── The bell ──────────────────────────────────────────────────────────
    /** Rings the user's open sockets, except the device that caused the change. */
    suspend fun ring(userId: String, exceptDevice: String? = null) {
        for ((socket, owner) in bells.entries.toList()) {
            if (owner.first != userId || owner.second == exceptDevice) continue
            runCatching { socket.send(Frame.Text("""{"type":"bell"}""")) }
        }
    }

    private companion object {
        const val ITERATIONS = 120_000
    }
}

val json = Json { ignoreUnknownKeys = true }

fun errorBody(code: String, message: String?): String = buildJsonObject {
    put("error", buildJsonObject { put("code", code); put("message", message ?: code) })
}.toString()

/** One endpoint; an [ApiError] becomes its status and error body. */
fun Route.endpoint(method: HttpMethod, path: String, body: suspend (ApplicationCall) -> Unit) {
    route(path, method) {
        handle {
            try {
                body(call)
            } catch (e: ApiError) {
                call.respondText(errorBody(e.code, e.message), ContentType.Application.Json, e.status)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                e.printStackTrace()
                call.respondText(errorBody("internal", e.message), ContentType.Application.Json, HttpStatusCode.InternalServerError)
            }
        }
    }
}

suspend fun ApplicationCall.reply(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

suspend fun ApplicationCall.ok() = respondText("{}", ContentType.Application.Json)

suspend fun ApplicationCall.bodyObject(): JsonObject {
    val text = receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { json.parseToJsonElement(text).jsonObject }
        .getOrElse { throw ApiError(HttpStatusCode.BadRequest, "invalid", "Corps JSON illisible.") }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Champ « $key » manquant.")

fun ApplicationCall.param(name: String): String =
    parameters[name] ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Paramètre « $name » manquant.")

fun notFound(what: String = "Introuvable."): Nothing = throw ApiError(HttpStatusCode.NotFound, "not_found", what)

/** The scheme://host:port this request reached, for URLs that point back at the stand-in. */
fun ApplicationCall.selfBase(): String = "http://" + (request.header("Host") ?: "127.0.0.1")
