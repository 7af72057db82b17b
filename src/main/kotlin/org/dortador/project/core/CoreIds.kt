package org.dortador.project.core

import org.dortador.project.sync.ServerIds

/** Identifiants canoniques (UUID gardé en minuscules, sinon dérivé de l'id local). */
object CoreIds {
    fun canonical(localId: String): String =
        if (localId.isEmpty() || localId == "non-classe") {
            localId
        } else if (ServerIds.isUuid(localId)) {
            localId.lowercase()
        } else {
            ServerIds.derive(localId)
        }
}
