/*
 * Wraps the publications call so PublicationsLoader can pass its invoke, by reference, to
 * session.authed.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

/** Request to the authed publications endpoint. */
class PublicationsRequest {
    /**
     * Adds no error handling, so any exception from api.publications reaches the caller.
     */
    suspend operator fun invoke(api: ServerApi, access: String): List<ServerPublication> =
        api.publications(access)
}
