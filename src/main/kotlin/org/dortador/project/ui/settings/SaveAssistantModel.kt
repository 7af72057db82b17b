package org.dortador.project.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import org.dortador.project.server.ServerAssistantModel
import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession

/**
 * Enregistre le réglage du modèle d'assistant sur le serveur, depuis les champs du formulaire.
 * Rend true si le serveur l'a accepté ; sinon [err] porte le message et rien n'est changé.
 */
suspend fun save(
    session: ServerSession,
    baseUrl: MutableState<String>,
    model: MutableState<String>,
    limit: MutableState<String>,
    err: MutableState<String?>,
    provider: MutableState<ModelService>,
    token: MutableState<String>,
    current: MutableState<ServerAssistantModel?>,
): Boolean {
    // check returns an error message or null. On an error nothing is sent to the server.
    AssistantModelForm.check(baseUrl.value, model.value, limit.value)?.let {
        err.value = it
        return false
    }
    return try {
        current.value = session.authed { api, access ->
            api.saveAssistantModel(
                access, baseUrl.value.trim().trimEnd('/'), model.value.trim(),
                provider.value.kind, limit.value.trim().toInt(),
                token.value.takeIf { it.isNotEmpty() },
            )
        }
        // The typed key is cleared once the server has accepted it.
        token.value = ""
        err.value = null
        true
    } catch (e: ServerException) {
        err.value = serverMessage(e)
        false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        err.value = "Le serveur est injoignable."
        false
    }
}
