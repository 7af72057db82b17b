/*
 * Returns the publication list that the api's publications call gives for the given access string,
 * without changing it.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal class ExamplesPublications : suspend (ServerApi, String) -> List<ServerPublication> {
    override suspend fun invoke(api: ServerApi, access: String): List<ServerPublication> =
        api.publications(access)
}
