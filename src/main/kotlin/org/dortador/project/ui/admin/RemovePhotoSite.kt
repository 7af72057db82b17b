package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSite

/** recharge le site après la suppression d'une photo */
internal val removePhotoSite: suspend (ServerApi, String) -> ServerSite = { api, access ->
    api.site(access)
}
