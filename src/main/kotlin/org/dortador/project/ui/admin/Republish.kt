package org.dortador.project.ui.admin

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerPublication

/** republie une publication offline (revient en ligne) */
fun republishAction(p: ServerPublication): suspend (ServerApi, String) -> Unit = { api, access ->
    api.setOnline(access, p.id)
}
