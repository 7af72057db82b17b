/*
 * Refreshes the admin model by starting five server requests concurrently in the given scope, then
 * storing each result.
 */
package org.dortador.project.ui.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun AdminModel.loadContent(scope: CoroutineScope) = session.authed { api, access ->
    // Fetch publications, site, files, stats and accounts in parallel.
    val accountsJob = scope.async { api.accounts(access) }
    val statsJob = scope.async { api.stats(access) }
    val publicationsJob = scope.async { api.publications(access) }
    val siteJob = scope.async { api.site(access) }
    val filesJob = scope.async { api.siteFiles(access) }
    // Fields are assigned in await order, so if an await throws, earlier fields keep fresh values
    // and later ones stay unchanged.
    publications = publicationsJob.await()
    site = siteJob.await()
    files = filesJob.await()
    stats = statsJob.await()
    accounts = accountsJob.await()
}
