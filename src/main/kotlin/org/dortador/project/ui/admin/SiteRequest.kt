package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSite

/** Request to the authed site endpoint. */
class SiteRequest {
    /**
     * Takes (api, access) so the reference ::invoke can be passed to session.authed.
     */
    suspend operator fun invoke(api: ServerApi, access: String): ServerSite =
        api.site(access)
}
