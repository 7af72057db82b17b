/*
 * Lists server accounts by passing the access string to the api's accounts call and returning that
 * result unchanged.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi

internal class AccountsLambda : suspend (ServerApi, String) -> List<ServerAccount> {
    override suspend fun invoke(api: ServerApi, access: String): List<ServerAccount> = api.accounts(access)
}
