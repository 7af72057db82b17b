/*
 * Fetches the publication list by passing the access string to the api's publications call and
 * returning it as is.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal class DeleteEditorPublications : suspend (ServerApi, String) -> List<ServerPublication> {
    override suspend fun invoke(api: ServerApi, access: String): List<ServerPublication> =
        api.publications(access)
}
