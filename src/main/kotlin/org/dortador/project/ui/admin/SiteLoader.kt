package org.dortador.project.ui.admin

import org.dortador.project.server.ServerSite

/** Fetches the site. Throws on error. */
class SiteLoader(private val model: AdminModel) {
    /**
     * Not wrapped, so exceptions from authed or the request reach the caller.
     */
    suspend operator fun invoke(): ServerSite =
        model.session.authed(SiteRequest()::invoke)
}
