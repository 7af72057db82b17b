package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

/** Request to the authed site files endpoint. */
class SiteFilesRequest {
    /**
     * Takes (api, access) so the reference ::invoke can be passed to session.authed.
     */
    suspend operator fun invoke(api: ServerApi, access: String): List<ServerSiteFile> =
        api.siteFiles(access)
}
