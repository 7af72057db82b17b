package org.dortador.project.server

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import io.ktor.client.HttpClient
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Current server session; null unless one is provided. */
val LocalServerSession = staticCompositionLocalOf<ServerSession?> { null }

/**
 * Session with the server. Token handling is centralized here. State is exposed as
 * Compose-observable properties; [restore] should be called at startup to recover a
 * prior session.
 *
 * The access token lives only in memory; the refresh token is persisted via [ServerStore].
 * Renewals are serialized (mutex) and the refresh token returned by each renewal replaces
 * the stored one. A 401 on refresh clears the session (the user must sign in again).
 *
 * The URL: a non-blank [serverUrl] wins, otherwise the last submitted value ([KEY_URL]),
 * persisted on sign-in and reused by [restore]. If the build defines its own [serverUrl]
 * and the persisted value differs, the stored refresh token and role are discarded.
 */
@OptIn(ExperimentalUuidApi::class)
class ServerSession(
    private val httpClient: HttpClient,
    private val store: ServerStore,
    private val deviceName: String,
    private val platform: String,
    /** Fixed server URL. Blank = the user chooses a URL in the UI. */
    private val serverUrl: String = "",
    private val clock: () -> Long,
) {
    // Server URL: serverUrl when it defines one, otherwise the persisted user choice.
    var url by mutableStateOf(serverUrl)
        private set
    var email by mutableStateOf("")
        private set
    var role by mutableStateOf("user")
        private set
    var userId by mutableStateOf("")
        private set

    /** True once a refresh token exists and the URL is known: the user stays signed in. */
    var connected by mutableStateOf(false)
        private set

    /** True once [restore] has completed (distinguishes "not yet read" from "signed out"). */
    var restored by mutableStateOf(false)
        private set

    private var refreshToken: String? = null
    private var accessToken: String? = null
    private var accessExpiresAt: Long = 0

    /** Serializes token renewals (single-flight). */
    private val renewing = Mutex()

    /**
     * Built anew on each read, so it always follows the current url.
     */
    private val api: ServerApi get() = ServerApi(httpClient, url)

    /** True when a URL is imposed by the build (hides the URL field in the UI). */
    val urlFixed: Boolean get() = serverUrl.isNotBlank()

    /** True when connected with the supra_user role (controls the "Supra" menu item). */
    val isSupra: Boolean get() = connected && role == "supra_user"

    /** Recovers the URL (see the class doc) and rehydrates the session if a refresh token exists. */
    suspend fun restore() {
        // A blank stored URL counts as absent.
        val persisted = store.get(KEY_URL)?.takeIf { it.isNotBlank() }
        url = if (serverUrl.isNotBlank()) serverUrl else persisted.orEmpty()
        email = store.get(KEY_EMAIL).orEmpty()
        role = store.get(KEY_ROLE) ?: "user"
        userId = store.get(KEY_USER).orEmpty()
        refreshToken = store.get(KEY_REFRESH)
        // Persisted URL differs from the build's own URL: the token belongs to that other
        // server, so it goes with it.
        if (
            persisted != null &&
            serverUrl.isNotBlank() &&
            normalizeUrl(persisted) != normalizeUrl(serverUrl)
        ) {
            refreshToken = null
            role = "user"
            // Email and userId are not cleared here.
            store.delete(KEY_REFRESH)
            store.delete(KEY_ROLE)
        }
        // Both are needed: a token without a URL cannot be used, and a URL without a token means
        // signed out.
        connected = url.isNotBlank() && refreshToken != null
        restored = true
    }

    /** Sign in against [url], persists the tokens and the URL. Throws on the server call. */
    suspend fun signIn(url: String, email: String, password: String) {
        val normalized = normalizeUrl(url)
        val mail = email.trim().lowercase()
        // The server call runs before any state changes, so a failed login leaves the URL, email
        // and store untouched.
        val tokens = ServerApi(httpClient, normalized).login(mail, password, deviceId(), deviceName, platform)
        this.url = normalized
        this.email = mail
        store.set(KEY_URL, normalized)
        store.set(KEY_EMAIL, mail)
        adopt(tokens)
        connected = true
    }

    /** Create an account against [serverUrl], persists the tokens and the URL. Throws on the server call. */
    suspend fun signUp(serverUrl: String, email: String, password: String) {
        val normalized = normalizeUrl(serverUrl)
        val mail = email.trim().lowercase()
        val tokens = ServerApi(httpClient, normalized).signup(mail, password, deviceId(), deviceName, platform)
        url = normalized
        this.email = mail
        store.set(KEY_URL, normalized)
        store.set(KEY_EMAIL, mail)
        adopt(tokens)
        connected = true
    }

    /** Revokes the server token (best effort) and forgets it locally: the user stays on the URL. */
    suspend fun signOut() {
        val access = accessToken
        // Logout is sent only while the access token has not expired locally. Its failure is
        // ignored, and the local session is cleared either way.
        if (connected && access != null && clock() < accessExpiresAt) {
            runCatching { api.logout(access) }
        }
        forget()
    }

    /**
     * Runs a server call with a valid access token, renewing it if needed, and retries
     * once with a forced renewal ONLY when the server answers 401 invalid_token. Any other
     * error is propagated as is, without retry.
     */
    suspend fun <T> authed(block: suspend (ServerApi, String) -> T): T {
        if (!connected) throw ServerException(401, "not_connected", "Connecte-toi d'abord au serveur.")
        // The block and its retry get the same ServerApi instance, built from the URL at call
        // time.
        val a = api
        return try {
            block(a, freshAccess(force = false))
        } catch (e: ServerException) {
            // Only one retry: if the forced renewal or the second call fails, that error
            // propagates.
            if (e.status == 401 && e.code == "invalid_token") block(a, freshAccess(force = true))
            else throw e
        }
    }

    /** Refresh the role against the server. */
    suspend fun refreshRole() {
        val me = authed { api, token -> api.me(token) }
        setRole(me.role)
    }

    /** Valid access token: reused if not close to expiry, otherwise renewed transparently. */
    suspend fun accessToken(): String = freshAccess(force = false)

    /**
     * Access token, single-flight. [force] ignores the local "not expired yet" check.
     */
    private suspend fun freshAccess(force: Boolean): String = renewing.withLock {
        val current = accessToken
        // The token is reused only while more than 30 seconds remain, so a call never starts with
        // a token about to lapse. With expires_in 900, renewal begins 870 000 ms after adoption.
        if (!force && current != null && clock() < accessExpiresAt - 30_000) return@withLock current
        val refresh = refreshToken ?: throw ServerException(401, "not_connected", "Connecte-toi d'abord au serveur.")
        val t = try {
            api.refresh(refresh)
        } catch (e: ServerException) {
            // Refresh token rejected: the session is over, the user must sign in again.
            if (e.status == 401) forget()
            throw e
        }
        adopt(t)
        t.access_token
    }

    private suspend fun adopt(tokens: ServerTokens) {
        accessToken = tokens.access_token
        // expires_in is in seconds and the clock in milliseconds: expires_in 3600 sets the expiry
        // 3 600 000 ms after clock().
        accessExpiresAt = clock() + tokens.expires_in * 1000L
        // Each renewal hands back a new refresh token, which replaces the old one in memory and in
        // the store.
        refreshToken = tokens.refresh_token
        store.set(KEY_REFRESH, tokens.refresh_token)
        userId = tokens.user_id
        store.set(KEY_USER, tokens.user_id)
        setRole(tokens.role)
    }

    private suspend fun setRole(value: String) {
        role = value
        store.set(KEY_ROLE, value)
    }

    /**
     * The URL, email and userId are kept, so the next sign-in can be prefilled.
     */
    private suspend fun forget() {
        accessToken = null
        accessExpiresAt = 0
        refreshToken = null
        connected = false
        role = "user"
        store.delete(KEY_REFRESH)
        store.delete(KEY_ROLE)
    }

    /** Stable device identifier, generated once and persisted (sent with login and signup). */
    private suspend fun deviceId(): String = store.get(KEY_DEVICE) ?: Uuid.random().toString().also {
        store.set(KEY_DEVICE, it)
    }

    companion object {
        /** Production server URL. */
        const val PRODUCTION_URL = "https://api.server.example"
        const val KEY_URL = "server.url"
        const val KEY_EMAIL = "server.email"
        const val KEY_ROLE = "server.role"
        const val KEY_REFRESH = "server.refresh_token"
        const val KEY_DEVICE = "server.device_id"
        const val KEY_USER = "server.user_id"

        /** Adds the https scheme when none is given and removes trailing slashes. */
        fun normalizeUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                trimmed
            } else {
                "https://$trimmed"
            }
        }
    }
}
