/*
 * Fetches the publication list exactly as PublicationsCall does, calling the API's publications
 * with the access token.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal class ReloadPublicationsCall : suspend (ServerApi, String) -> List<ServerPublication> {

    override suspend fun invoke(api: ServerApi, access: String): List<ServerPublication> =
        api.publications(access)
}
