/*
 * Saves the form through the shared save helper, and only if that succeeds, asks the server to
 * probe the stored model. Every probe outcome becomes one status text, and busy is reset on both
 * the early return and the normal end.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.dortador.project.server.ServerAssistantModel
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/** Enregistre le réglage puis le sonde ; affiche le message. */
suspend fun runAssistantModelTest(
    session: ServerSession,
    baseUrl: MutableState<String>,
    model: MutableState<String>,
    token: MutableState<String>,
    limit: MutableState<String>,
    provider: MutableState<ModelService>,
    err: MutableState<String?>,
    current: MutableState<ServerAssistantModel?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A false result from the shared save skips the probe entirely, so only busy is reset here and
    // err is left as save leaves it.
    if (!save(session, baseUrl, model, limit, err, provider, token, current)) {
        busy.value = false
        return
    }
    status.value = "Test en cours…"
    val message =
        try {
            val test = session.authed(::probeAssistantModel)
            AssistantModelForm.testMessage(test.ok, test.latency_ms, test.code)
        } catch (exc: ServerException) {
            // A server error still yields a test message: it is built as a failed result with no
            // latency and the exception's code.
            AssistantModelForm.testMessage(false, null, exc.code)
        } catch (exc: CancellationException) {
            // This is rethrown so that coroutine cancellation propagates instead of being reported
            // as an unreachable server; busy is not reset on this path.
            throw exc
        } catch (exc: Exception) {
            "Le serveur est injoignable."
        }
    status.value = message
    busy.value = false
}
