package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

/** Fetches publications. Errors propagate to the caller. */
class PublicationsLoader(private val model: AdminModel) {
    /**
     * Not wrapped in runCatching, so callers must catch failures from authed or the request.
     */
    suspend operator fun invoke(): List<ServerPublication> =
        model.session.authed(PublicationsRequest()::invoke)
}

/** chargement de la liste des publications */
val publicationsLoader: suspend (ServerApi, String) -> List<ServerPublication> = { api, access ->
    api.publications(access)
}
