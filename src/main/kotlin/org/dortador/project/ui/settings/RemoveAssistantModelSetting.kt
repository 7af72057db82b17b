/*
 * Deletes the assistant model setting on the server through the session, then reflects the outcome
 * in the Compose states: the model and token are cleared and a notice is shown on success, an
 * error message is set on failure, and busy is released either way.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.MutableState
import org.dortador.project.server.ServerAssistantModel
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/** Retire le réglage : l'assistant ne répondra plus. */
suspend fun removeAssistantModelSetting(
    session: ServerSession,
    current: MutableState<ServerAssistantModel?>,
    token: MutableState<String>,
    status: MutableState<String?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        session.authed(::deleteModelOnServer)
        // Local state is cleared only after the delete call returns without throwing; on failure,
        // current, token and status keep their old values.
        current.value = null
        token.value = ""
        status.value = "Réglage retiré : l'assistant ne répondra plus."
        err.value = null
    } catch (exc: ServerException) {
        err.value = serverMessage(exc)
    } catch (exc: Exception) {
        err.value = "Le serveur est injoignable."
    }
    busy.value = false
}
