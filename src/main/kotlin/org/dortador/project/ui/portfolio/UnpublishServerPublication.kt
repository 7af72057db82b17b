/*
 * Withdraws one publication from the server, as a call that takes the API and an access token.
 */
package org.dortador.project.ui.portfolio

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

/** Retire une publication du serveur. */
internal class UnpublishServerPublication(
    private val publication: ServerPublication,
) {
    suspend fun invoke(
        api: ServerApi,
        access: String,
    ) {
        // Only the publication's id is sent to the server.
        api.unpublish(access, publication.id)
    }
}
