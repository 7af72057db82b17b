/*
 * Loads accounts for the admin model by handing a new AccountsLambda to its session's authed call
 * and returning that list.
 */
package org.dortador.project.ui.admin

import kotlinx.coroutines.CoroutineScope
import org.dortador.project.server.ServerAccount

private class LoadAccounts(private val model: AdminModel) : suspend (CoroutineScope) -> List<ServerAccount> {
    override suspend fun invoke(scope: CoroutineScope): List<ServerAccount> = model.session.authed(AccountsLambda())
}
