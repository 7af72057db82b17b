/*
 * Wraps a suspend lambda as a named class and forwards the API and access token to it unchanged.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

internal class ActBlockCall(
    private val block: suspend (ServerApi, String) -> Unit,
) : suspend (ServerApi, String) -> Unit {

    override suspend fun invoke(api: ServerApi, access: String) = block(api, access)
}
