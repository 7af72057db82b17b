/*
 * Unpublishes a publication by id on the server, then clears the pending confirmation.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

internal suspend fun unpublishAction(api: ServerApi, access: String, publication: ServerPublication, model: AdminModel) {
    api.unpublish(access, publication.id)
    // Skipped if unpublish throws, so the confirmation stays set.
    model.confirmUnpublish = null
}
