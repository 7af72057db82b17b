/*
 * Does the same siteImage byte fetch as SiteImageBytes, but is keyed by a bare id string.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

internal class SiteImageBytesById(private val id: String) : suspend (ServerApi, String) -> ByteArray {
    override suspend fun invoke(api: ServerApi, access: String): ByteArray = api.siteImage(access, id)
}
