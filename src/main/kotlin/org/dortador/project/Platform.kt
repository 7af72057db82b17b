package org.dortador.project

/**
 * Identifie la plateforme d'exécution.
 */
interface Platform {
    /**
     * Human-readable label that Greeting inserts into its message.
     */
    val name: String
}
