package org.dortador.project.ui.admin

import org.dortador.project.server.ServerStats

/** Fetches stats. Null on any error. */
class StatsLoader(private val model: AdminModel) {
    /**
     * Any throwable becomes null, so null covers every failure, auth included.
     */
    suspend operator fun invoke(): ServerStats? =
        runCatching { model.session.authed(StatsRequest()::invoke) }.getOrNull()
}
