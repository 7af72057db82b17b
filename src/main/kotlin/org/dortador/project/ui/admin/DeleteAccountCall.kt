/*
 * Deletes the given account on the server by its id, then clears the model's pending delete
 * confirmation.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi

internal class DeleteAccountCall(
    private val account: ServerAccount,
    private val model: AdminModel,
) : suspend (ServerApi, String) -> Unit {

    override suspend fun invoke(api: ServerApi, access: String) {
        api.deleteAccount(access, account.id)
        // Skipped when the delete call throws, so the confirmation value stays set.
        model.confirmDelete = null
    }
}
