/*
 * Downloads a site file in two dependent steps: it asks the api for a download URL by file id,
 * then fetches bytes from that URL through getSigned.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

internal class SignedImageBytes(private val file: ServerSiteFile) : suspend (ServerApi, String) -> ByteArray {
    override suspend fun invoke(api: ServerApi, access: String): ByteArray {
        val url = api.fileDownloadUrl(access, file.id).url
        return api.getSigned(url)
    }
}
