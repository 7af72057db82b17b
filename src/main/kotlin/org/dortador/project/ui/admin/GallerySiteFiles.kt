/*
 * Returns the list of site files that the api's siteFiles call yields for the given access string.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

internal class GallerySiteFiles : suspend (ServerApi, String) -> List<ServerSiteFile> {
    override suspend fun invoke(api: ServerApi, access: String): List<ServerSiteFile> =
        api.siteFiles(access)
}
