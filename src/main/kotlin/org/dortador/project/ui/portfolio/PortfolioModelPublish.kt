/*
 * Publishes a portfolio piece to the site, then marks it published locally; the server call runs
 * first, so a failed request leaves the local status untouched.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.Portfolio_piece

import org.dortador.project.server.ServerException
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.admin.publishError
import org.dortador.project.ui.settings.serverMessage

internal suspend fun PortfolioModel.publishToSite(
    s: ServerSession,
    row: Portfolio_piece,
    lang: String,
    slug: String,
) {
    try {
        s.authed { api, a -> api.publish(a, "portfolio_piece", serverIdOf(row.id), slug, lang, null) }
        repos.portfolio.setStatus(row.id, "published")
        publishing = null; snackbar.show("En ligne : /$lang/portfolio/$slug")
    } catch (e: ServerException) {
        // A not_found code gets a fixed message; any other server error shows the server's own
        // text.
        publishError = publishError(if (e.code == "not_found") "Introuvable sur le serveur." else e.serverMessage())
    } finally { publishBusy = false }
}
