/*
 * Fetches the publication list by passing the access token to the server API's publications call.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal class PublicationsCall : suspend (ServerApi, String) -> List<ServerPublication> {

    override suspend fun invoke(api: ServerApi, access: String): List<ServerPublication> =
        api.publications(access)
}
