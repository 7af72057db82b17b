package org.dortador.project.ui.skills

/** Serveur de ressources : réindexation et compte d'usage. */
interface ResourceServer {
    /** Compte d'usage de la compétence [skillId], ou null. */
    suspend fun usage(skillId: String): Int?

    /** Lance la réindexation d'une ressource. */
    suspend fun reindex(resourceId: String)
}
