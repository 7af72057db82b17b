package org.dortador.project.ui.admin

import kotlinx.coroutines.CoroutineScope

import org.dortador.project.server.ServerException
import org.dortador.project.ui.settings.serverMessage

/**
 * Lance une action admin, désactive [model.busy] puis traduit les ServerException :
 * not_found → libellé franc ; forbidden → rafraîchit le rôle de session ; le reste
 * passe par [serverMessage].
 */
fun runAction(
    model: AdminModel,
    block: suspend () -> Unit,
    onError: (String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    try {
        block()
    } catch (e: ServerException) {
        onError(if (e.code == "not_found") "Introuvable sur le serveur." else serverMessage(e))
        // A forbidden error also refreshes the session role; runCatching keeps a failed refresh
        // from hiding the message already reported.
        if (e.code == "forbidden") runCatching { model.session.refreshRole() }
    } finally {
        // Busy is cleared after success, a server error or any other exception.
        model.busy = false
    }
}
