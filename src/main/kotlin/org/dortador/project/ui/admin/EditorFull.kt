/*
 * Fetches the server's current copy of the given publication, looked up only by its id.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun ServerApi.editorFull(access: String, p: ServerPublication): ServerPublication {
    return publication(access, p.id)
}
