/*
 * Wraps the server's publication listing as a call that takes the API and an access token.
 */
package org.dortador.project.ui.portfolio

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal class FetchOnlinePublications {
    suspend fun invoke(
        api: ServerApi,
        access: String,
    ): List<ServerPublication> = api.publications(access)
}
