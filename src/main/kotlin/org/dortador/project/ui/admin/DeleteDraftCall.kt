/*
 * Deletes one draft on the server by its id, using the access token supplied by the caller.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

internal class DeleteDraftCall(private val id: String) : suspend (ServerApi, String) -> Unit {
    override suspend fun invoke(api: ServerApi, access: String) {
        api.deleteDraft(access, id)
    }
}
