/*
 * Delegates example removal to the server API, returning its nullable result unchanged.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerExamples

suspend fun clearExamples(api: ServerApi, access: String): ServerExamples? =
    api.removeExamples(access)
