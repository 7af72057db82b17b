/*
 * Holds one site file and, when invoked, sends its id with the access string to the api's
 * deleteSiteImage call.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

internal class DeleteSiteFile(private val file: ServerSiteFile) : suspend (ServerApi, String) -> Unit {
    override suspend fun invoke(api: ServerApi, access: String) {
        api.deleteSiteImage(access, file.id)
    }
}
