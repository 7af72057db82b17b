package org.dortador.project.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.dortador.project.server.ServerSession

/** WebSocket client for the server's message bus. Runs [onBell] on every `bell` frame,
 *  reconnects with exponential backoff (also after an explicit `error` frame) and re-sends
 *  the auth frame on the open socket every [REAUTH_MS]. A silence watchdog
 *  ([SILENCE_MAX_MS]) ends a connection that receives nothing. The reconnect loop stops
 *  when [scope] is cancelled or [stop] is called. */
class ServerBell(
    private val http: HttpClient,
    private val session: ServerSession,
    private val scope: CoroutineScope,
    private val onBell: suspend () -> Unit,
) {
    private val _live = MutableStateFlow(false)
    /** True while a bus connection has reported `ready`; false during reconnect backoff. */
    val live: StateFlow<Boolean> = _live
    private var job: Job? = null

    /** Launches the reconnect loop once; further calls are ignored while it exists. */
    fun start() {
        if (job != null) return
        job = scope.launch { loop() }
    }

    /** Cancels the reconnect loop and clears live immediately. */
    fun stop() {
        job?.cancel()
        // Cleared so that a later start() can launch again.
        job = null
        _live.value = false
    }

    /** https://host → wss://host/v1/ws; http://host → ws://host/v1/ws. */
    private fun wsUrl(): String {
        val base = session.url.trimEnd('/')
        val scheme = if (base.startsWith("https://")) "wss://" else "ws://"
        return scheme + base.removePrefix("https://").removePrefix("http://") + "/v1/ws"
    }

    private suspend fun loop() {
        var wait = RETRY_MIN_MS
        while (scope.isActive) {
            try {
                listen()
                wait = RETRY_MIN_MS   // a completed connection resets the backoff
                _live.value = false
            } catch (ce: CancellationException) {
                // Rethrown so that stop() or scope cancellation ends the loop instead of being
                // taken for a failed connection.
                _live.value = false
                throw ce
            } catch (_: Throwable) {
                _live.value = false   // connection failed — retry after the backoff
            }
            // The delay follows every connection, including one that ended normally, so reconnects
            // are at least 2 s apart. Failures in a row wait 2, 4, 8, 16, 32 s, then 60 s each
            // time.
            delay(wait)
            wait = (wait * 2).coerceAtMost(RETRY_MAX_MS)
        }
    }

    /** One connection. Returns when the server closes the socket, sends an `error` frame,
     *  or the link stays silent for [SILENCE_MAX_MS]. */
    private suspend fun listen() {
        http.webSocket(wsUrl()) {
            send(Frame.Text(authMessage()))
            // Child of the socket session. It is cancelled in the finally block so it stops
            // sending as soon as the receive loop exits.
            val renew = launch {
                while (isActive) {
                    delay(REAUTH_MS)
                    send(Frame.Text(authMessage()))
                }
            }
            try {
                // Each receive starts a new silence window, so any frame keeps the link open, even
                // one skipped below.
                while (true) {
                    // null = silence watchdog expired or the channel was closed
                    val frame = withTimeoutOrNull(SILENCE_MAX_MS) {
                        // receiveCatching turns a closed channel into null instead of an exception
                        incoming.receiveCatching().getOrNull()
                    } ?: break
                    if (frame !is Frame.Text) continue
                    val text = frame.readText()
                    // Malformed JSON or a frame with no `type` is skipped without dropping the
                    // connection.
                    val type = runCatching {
                        json.parseToJsonElement(text)
                            .jsonObject["type"]?.jsonPrimitive?.content
                    }.getOrNull() ?: continue
                    when (type) {
                        "bell" -> onBell()
                        "ready" -> _live.value = true
                        // server reported an error — drop the connection and reconnect
                        "error" -> break
                        else -> {}
                    }
                }
            } finally {
                renew.cancel()
            }
        }
    }

    private suspend fun authMessage(): String = buildJsonObject {
        put("type", "auth")
        // The token is fetched on every call, so each re-auth sends whatever token the session
        // holds at that moment.
        put("token", session.accessToken())
    }.toString()

    private companion object {
        const val RETRY_MIN_MS = 2_000L
        const val RETRY_MAX_MS = 60_000L
        /** Interval for re-sending the auth frame on an open socket. */
        const val REAUTH_MS = 10 * 60_000L
        /** A connection that receives nothing for this long is dropped. */
        const val SILENCE_MAX_MS = 12 * 60_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}
