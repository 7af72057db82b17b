/*
 * Returns the publications list from the API unchanged, using the given access value.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun ServerApi.publicationsFor(access: String): List<ServerPublication> {
    return publications(access)
}
