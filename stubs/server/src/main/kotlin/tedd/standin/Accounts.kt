/*
 * Runs the account and session routes over one store. Signup goes through createUser, which
 * lowercases and checks the email and password, then gives ROLE_SUPRA either to the first account
 * or, when settings.supraEmail is set, only to the account with that email. openSession then adds
 * a session row and hands it to issueTokens. Login keeps failed attempts per email in the
 * in-memory failures map and refuses further tries once 10 failures fall within 15 minutes.
 * Refresh finds the session by the sha256 of the refresh token, while logout and admin revoke mark
 * sessions revoked before calling dropAccess. Every admin route first calls supra(call), and
 * account deletion clears the account's rows from each listed table before deleting its file
 * blobs.
 */
package tedd.standin

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val MAX_FAILURES = 10
private const val FAILURE_WINDOW_MS = 15 * 60_000L

/** Failed sign-ins per email: (count, window start). */
private val failures = ConcurrentHashMap<String, Pair<Int, Long>>()

/** Creates an account; the first one (or the one named by SUPRA_EMAIL) is supra_user. */
fun Server.createUser(emailRaw: String, password: String): Pair<String, String> = store.tx {
    val email = emailRaw.trim().lowercase()
    if (!email.contains('@') || email.length > 254) throw ApiError(HttpStatusCode.BadRequest, "invalid", "Adresse e-mail invalide.")
    if (password.length < 8) throw ApiError(HttpStatusCode.BadRequest, "weak_password", "Le mot de passe doit faire au moins 8 caractères.")
    if (store.one("SELECT id FROM users WHERE email = ?", email) != null) {
        throw ApiError(HttpStatusCode.Conflict, "email_taken", "Un compte existe déjà pour cette adresse.")
    }
    val supra = settings.supraEmail
    val role = when {
        supra != null -> if (email == supra) ROLE_SUPRA else ROLE_USER
        store.long("SELECT COUNT(*) FROM users") == 0L -> ROLE_SUPRA
        else -> ROLE_USER
    }
    val id = uuid()
    store.exec(
        "INSERT INTO users (id, email, password, role, created_at, storage_limit) VALUES (?, ?, ?, ?, ?, ?)",
        id, email, hashPassword(password), role, now(), settings.storageLimitBytes,
    )
    id to role
}

private fun Server.openSession(userId: String, role: String, body: kotlinx.serialization.json.JsonObject) = store.tx {
    val sessionId = uuid()
    val deviceId = body.str("device_id")?.takeIf { it.isNotBlank() } ?: uuid()
    store.exec(
        "INSERT INTO sessions (id, user_id, device_id, device_name, platform, refresh_hash, created_at, last_seen) VALUES (?, ?, ?, ?, ?, '', ?, ?)",
        sessionId, userId, deviceId, body.str("device_name").orEmpty(), body.str("platform").orEmpty(), now(), now(),
    )
    issueTokens(sessionId, userId, deviceId, role)
}

fun Route.authRoutes(server: Server) = with(server) {
    endpoint(HttpMethod.Post, "/v1/auth/signup") { call ->
        val body = call.bodyObject()
        val (id, role) = createUser(body.need("email"), body.need("password"))
        call.reply(openSession(id, role, body))
    }

    endpoint(HttpMethod.Post, "/v1/auth/login") { call ->
        val body = call.bodyObject()
        val email = body.need("email").trim().lowercase()
        val (count, since) = failures[email] ?: (0 to now())
        if (count >= MAX_FAILURES && now() - since < FAILURE_WINDOW_MS) {
            throw ApiError(HttpStatusCode.TooManyRequests, "too_many_attempts", "Trop d'essais.")
        }
        val user = store.one("SELECT id, password, role FROM users WHERE email = ?", email)
        if (user == null || !checkPassword(body.need("password"), user.s("password"))) {
            failures[email] = if (now() - since < FAILURE_WINDOW_MS) (count + 1) to since else 1 to now()
            throw ApiError(HttpStatusCode.Unauthorized, "invalid_credentials", "E-mail ou mot de passe incorrect.")
        }
        failures.remove(email)
        call.reply(openSession(user.s("id"), user.s("role"), body))
    }

    endpoint(HttpMethod.Post, "/v1/auth/refresh") { call ->
        val refresh = call.bodyObject().need("refresh_token")
        val tokens = store.tx {
            val s = store.one(
                "SELECT s.id, s.user_id, s.device_id, s.revoked, u.role FROM sessions s JOIN users u ON u.id = s.user_id WHERE s.refresh_hash = ?",
                sha256(refresh),
            ) ?: throw ApiError(HttpStatusCode.Unauthorized, "invalid_token", "Jeton de renouvellement inconnu.")
            if (s.l("revoked") != 0L) throw ApiError(HttpStatusCode.Unauthorized, "session_revoked", "La session a été fermée.")
            issueTokens(s.s("id"), s.s("user_id"), s.s("device_id"), s.s("role"))
        }
        call.reply(tokens)
    }

    endpoint(HttpMethod.Post, "/v1/auth/logout") { call ->
        val me = caller(call)
        store.exec("UPDATE sessions SET revoked = 1 WHERE id = ?", me.sessionId)
        dropAccess(setOf(me.sessionId))
        call.ok()
    }

    endpoint(HttpMethod.Get, "/v1/me") { call ->
        val me = caller(call)
        val email = store.one("SELECT email FROM users WHERE id = ?", me.userId)?.s("email")
        call.reply(buildJsonObject {
            put("user_id", me.userId); put("device_id", me.deviceId); put("email", email); put("role", me.role)
        })
    }
}

fun Route.adminRoutes(server: Server) = with(server) {
    endpoint(HttpMethod.Get, "/v1/admin/users") { call ->
        supra(call)
        val users = store.query(
            """SELECT u.id, u.email, u.role, u.created_at, u.storage_limit,
                 (SELECT COUNT(DISTINCT device_id) FROM sessions s WHERE s.user_id = u.id AND s.revoked = 0) AS devices,
                 (SELECT MAX(last_seen) FROM sessions s WHERE s.user_id = u.id) AS last_seen,
                 (SELECT COALESCE(SUM(size), 0) FROM files f WHERE f.user_id = u.id AND f.status = 'uploaded') AS used
               FROM users u ORDER BY u.created_at""",
        )
        call.reply(JsonArray(users.map { u ->
            buildJsonObject {
                put("id", u.s("id")); put("email", u.s("email")); put("role", u.s("role"))
                put("created_at_ms", u.l("created_at")); put("devices", u.l("devices"))
                put("last_seen_ms", u.ln("last_seen")); put("storage_used_bytes", u.l("used"))
                put("storage_limit_bytes", u.l("storage_limit"))
            }
        }))
    }

    endpoint(HttpMethod.Post, "/v1/admin/users") { call ->
        supra(call)
        val body = call.bodyObject()
        createUser(body.need("email"), body.need("password"))
        call.ok()
    }

    endpoint(HttpMethod.Post, "/v1/admin/users/{id}/revoke") { call ->
        supra(call)
        val id = call.param("id")
        val sessions = store.tx {
            if (store.one("SELECT id FROM users WHERE id = ?", id) == null) notFound("Compte inconnu.")
            store.query("SELECT id FROM sessions WHERE user_id = ? AND revoked = 0", id).map { it.s("id") }.toSet()
                .also { store.exec("UPDATE sessions SET revoked = 1 WHERE user_id = ?", id) }
        }
        dropAccess(sessions)
        call.ok()
    }

    endpoint(HttpMethod.Put, "/v1/admin/users/{id}/quota") { call ->
        supra(call)
        val bytes = call.bodyObject()["storage_limit_bytes"]?.jsonPrimitive?.longOrNull
            ?.takeIf { it >= 0 } ?: throw ApiError(HttpStatusCode.BadRequest, "invalid", "Quota invalide.")
        if (store.exec("UPDATE users SET storage_limit = ? WHERE id = ?", bytes, call.param("id")) == 0) notFound("Compte inconnu.")
        call.ok()
    }

    endpoint(HttpMethod.Delete, "/v1/admin/users/{id}") { call ->
        val me = supra(call)
        val id = call.param("id")
        if (id == me.userId) throw ApiError(HttpStatusCode.Conflict, "invalid", "Impossible de supprimer son propre compte.")
        val (sessions, files) = store.tx {
            if (store.one("SELECT id FROM users WHERE id = ?", id) == null) notFound("Compte inconnu.")
            val s = store.query("SELECT id FROM sessions WHERE user_id = ?", id).map { it.s("id") }.toSet()
            val f = store.query("SELECT id FROM files WHERE user_id = ?", id).map { it.s("id") }
            for (table in listOf("sessions", "rows", "files", "events", "chunks", "models")) {
                store.exec("DELETE FROM $table WHERE user_id = ?", id)
            }
            store.exec("DELETE FROM publications WHERE owner_id = ?", id)
            store.exec("DELETE FROM users WHERE id = ?", id)
            s to f
        }
        dropAccess(sessions)
        files.forEach { store.blob("file-$it").delete() }
        call.ok()
    }

    endpoint(HttpMethod.Get, "/v1/admin/stats") { call ->
        supra(call)
        val t = now()
        fun activeSince(ms: Long) = store.long(
            "SELECT COUNT(DISTINCT user_id) FROM sessions WHERE last_seen >= ?", t - ms,
        )
        val day = 86_400_000L
        val platforms = store.query(
            """SELECT CASE WHEN platform = '' THEN 'inconnu' ELSE platform END AS platform,
                      COUNT(DISTINCT user_id || ':' || device_id) AS n
               FROM sessions WHERE revoked = 0 GROUP BY 1 ORDER BY n DESC""",
        )
        val weeks = store.query("SELECT created_at FROM users").groupingBy { u ->
            Instant.ofEpochMilli(u.l("created_at")).atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        }.eachCount().toSortedMap().entries.toList().takeLast(12)
        call.reply(buildJsonObject {
            put("accounts", store.long("SELECT COUNT(*) FROM users"))
            put("active_today", activeSince(day))
            put("active_7d", activeSince(7 * day))
            put("active_30d", activeSince(30 * day))
            put("online_now", bells.values.map { it.first }.toSet().size.toLong())
            put("devices", buildJsonArray {
                platforms.forEach { p -> add(buildJsonObject { put("platform", p.s("platform")); put("devices", p.l("n")) }) }
            })
            put("signups_by_week", buildJsonArray {
                weeks.forEach { (w, n) -> add(buildJsonObject { put("week_start", w); put("accounts", n.toLong()) }) }
            })
        })
    }
}
