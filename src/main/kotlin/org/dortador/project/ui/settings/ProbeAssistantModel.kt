package org.dortador.project.ui.settings

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerModelTest

/** Sonde le modèle d'assistant via le serveur. */
suspend fun probeAssistantModel(api: ServerApi, access: String): ServerModelTest =
    api.testAssistantModel(access)
