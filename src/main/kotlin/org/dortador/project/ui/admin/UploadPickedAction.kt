/*
 * Uploads a picked image's bytes and content type under a name, returning uploadSiteImage's
 * String.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

internal suspend fun uploadPickedAction(api: ServerApi, access: String, image: PickedImage, name: String): String =
    api.uploadSiteImage(access, image.bytes, image.contentType, name)
