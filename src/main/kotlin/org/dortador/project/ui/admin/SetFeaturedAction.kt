/*
 * Sends a publication's id and the featured flag to the server; the model is never touched.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun setFeaturedAction(api: ServerApi, access: String, publication: ServerPublication, featured: Boolean) {
    api.feature(access, publication.id, featured)
}
