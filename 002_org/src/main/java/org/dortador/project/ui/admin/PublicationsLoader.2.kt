package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

/** chargement de la liste des publications */
val publicationsLoader: suspend (ServerApi, String) -> List<ServerPublication> = { api, access ->
    api.publications(access)
}
