/*
 * Fetches the account list by forwarding the access token to the server API's accounts call.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi

internal class AccountsCall : suspend (ServerApi, String) -> List<ServerAccount> {

    override suspend fun invoke(api: ServerApi, access: String): List<ServerAccount> =
        api.accounts(access)
}
