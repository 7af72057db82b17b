package org.dortador.project.ui.admin

import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerApi

/** révoque l'accès d'un compte puis ferme la confirmation */
fun revokeAction(
    a: ServerAccount,
    model: AdminModel,
): suspend (ServerApi, String) -> Unit = { api, access ->
    api.revokeAccount(access, a.id)
    model.confirmRevoke = null
}
