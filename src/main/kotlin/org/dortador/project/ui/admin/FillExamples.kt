/*
 * Forwards the access string to the api's fillExamples call and returns the resulting
 * ServerExamples value directly.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerExamples

internal class FillExamples : suspend (ServerApi, String) -> ServerExamples {
    override suspend fun invoke(api: ServerApi, access: String): ServerExamples = api.fillExamples(access)
}
