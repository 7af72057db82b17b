/*
 * Fetches site files via the server API; its nullable list returns unchanged.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSiteFile

suspend fun fetchSiteFiles(api: ServerApi, access: String): List<ServerSiteFile>? =
    api.siteFiles(access)
