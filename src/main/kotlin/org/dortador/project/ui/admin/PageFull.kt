/*
 * Returns the publication freshly loaded by id; other fields of the argument are ignored.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun ServerApi.pageFull(access: String, p: ServerPublication): ServerPublication {
    return publication(access, p.id)
}
