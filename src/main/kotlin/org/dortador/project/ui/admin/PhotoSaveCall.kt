/*
 * Uploads a picked image into a numbered site photo slot, then reloads the site into the model and
 * shows a snackbar.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerSite
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddSnackbarState

internal class PhotoSaveCall(
    private val model: AdminModel,
    private val slot: Int,
    private val image: PickedImage,
) : suspend () -> Unit {

    override suspend fun invoke() {
        model.session.authed { api, access ->
            api.uploadSitePhoto(access, slot, image.bytes, image.contentType)
        }
        // On recharge la fiche pour obtenir la photo à jour.
        model.site = model.session.authed { api, access -> api.site(access) }
        // Shown only after both the upload and the reload return normally; an exception in either
        // skips it.
        model.snackbar.show("Photo envoyée")
    }
}
