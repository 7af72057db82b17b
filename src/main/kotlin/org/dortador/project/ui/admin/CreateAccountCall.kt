/*
 * Creates an account on the server with the trimmed email, then clears the model's creating flag.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

internal class CreateAccountCall(
    private val email: String,
    private val password: String,
    private val model: AdminModel,
) : suspend (ServerApi, String) -> Unit {

    override suspend fun invoke(api: ServerApi, access: String) {
        api.createAccount(access, email.trim(), password)
        // Reached only if the server call returns normally, so an exception leaves creating set.
        model.creating = false
    }
}
