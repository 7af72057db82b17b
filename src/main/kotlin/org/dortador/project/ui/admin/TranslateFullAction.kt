/*
 * Refetches the publication with the same id and returns that server copy, not the argument.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun translateFullAction(api: ServerApi, access: String, from: ServerPublication): ServerPublication =
    api.publication(access, from.id)
