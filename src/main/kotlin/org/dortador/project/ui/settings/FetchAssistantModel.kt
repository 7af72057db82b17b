package org.dortador.project.ui.settings

import org.dortador.project.server.ServerApi
import org.dortador.project.server.ServerAssistantModel

/** Relit le réglage du modèle d'assistant. */
suspend fun ServerApi.fetchAssistantModel(access: String): ServerAssistantModel? =
    assistantModel(access)
