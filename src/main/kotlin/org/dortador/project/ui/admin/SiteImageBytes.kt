/*
 * Fetches the raw bytes of one site file by passing its id and the access string to siteImage.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

internal class SiteImageBytes(private val file: ServerSiteFile) : suspend (ServerApi, String) -> ByteArray {
    override suspend fun invoke(api: ServerApi, access: String): ByteArray = api.siteImage(access, file.id)
}
