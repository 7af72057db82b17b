package org.dortador.project.ui.admin

import org.dortador.project.server.ServerSiteFile

/** Fetches the site's files list. Null on any error. */
class SiteFilesLoader(private val model: AdminModel) {
    /**
     * Any throwable from authed or the request becomes null, so callers cannot see the cause.
     */
    suspend operator fun invoke(): List<ServerSiteFile>? =
        runCatching { model.session.authed(SiteFilesRequest()::invoke) }.getOrNull()
}
