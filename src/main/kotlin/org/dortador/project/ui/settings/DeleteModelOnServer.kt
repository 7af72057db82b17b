package org.dortador.project.ui.settings

import org.dortador.project.server.ServerApi

/** Demande au serveur de retirer le réglage. */
suspend fun deleteModelOnServer(api: ServerApi, access: String) = api.deleteAssistantModel(access)
