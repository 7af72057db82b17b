package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerStats

/** Request to the authed stats endpoint. */
class StatsRequest {
    /**
     * Takes (api, access) so the reference ::invoke can be passed to session.authed.
     */
    suspend operator fun invoke(api: ServerApi, access: String): ServerStats =
        api.stats(access)
}
