/*
 * Deletes the site photo at a numbered slot through the server API.
 */
package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi

suspend fun removeSitePhoto(api: ServerApi, access: String, slot: Int) {
    api.deleteSitePhoto(access, slot)
}
