/*
 * Fetches publications through the server API and hands its nullable list back unchanged.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

suspend fun fetchPublications(api: ServerApi, access: String): List<ServerPublication>? =
    api.publications(access)
