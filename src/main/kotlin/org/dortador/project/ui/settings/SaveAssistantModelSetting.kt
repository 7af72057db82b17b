/*
 * Saves the assistant model form through the shared save helper, which receives every input and
 * output state, and posts a confirmation in status only when save returns true.
 */
package org.dortador.project.ui.settings

import androidx.compose.runtime.MutableState
import org.dortador.project.server.ServerAssistantModel
import org.dortador.project.server.ServerSession

/**
 * Enregistre le réglage, annonce la réussite puis libère le bouton.
 */
suspend fun saveAssistantModelSetting(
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
    if (save(session, baseUrl, model, limit, err, provider, token, current)) {
        status.value = "Réglage enregistré."
    }
    // This is reset on both outcomes; on failure, status is not touched here.
    busy.value = false
}
