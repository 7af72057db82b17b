package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerSite

/** enregistre les liens de téléchargement et renvoie le site */
fun saveDownloadsAction(
    downloads: Map<String, String>,
): suspend (ServerApi, String) -> ServerSite = { api, access ->
    api.saveSite(access, downloads)
}
