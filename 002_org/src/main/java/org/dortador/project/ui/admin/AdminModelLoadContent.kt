package org.dortador.project.ui.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun AdminModel.loadContent(scope: CoroutineScope) {
    // Fetch publications, site, files, stats and accounts in parallel.
    val accountsJob = scope.async { accounts(access) }
    val statsJob = scope.async { stats(access) }
    val publicationsJob = scope.async { publications(access) }
    val siteJob = scope.async { site(access) }
    val filesJob = scope.async { files(access) }
    // Properties are set only after each await; if one throws, the properties after it keep their
    // previous values.
    publications = publicationsJob.await()
    site = siteJob.await()
    files = filesJob.await()
    stats = statsJob.await()
    accounts = accountsJob.await()
}
