package org.dortador.project.auth

/**
 * Abstraction multiplateforme de l'authentification biométrique.
 *
 * Sans support biométrique : implémentation no-op retournant [BiometricResult.NotAvailable].
 */
interface BiometricAuthenticator {
    /** True si l'authentification biométrique peut être utilisée. */
    suspend fun isAvailable(): Boolean

    /**
     * Affiche la fenêtre de vérification. Suspend jusqu'à la décision utilisateur.
     *
     * @param reason message humain affiché dans le prompt système (ex. "Confirmer le déverrouillage d'une entreprise").
     */
    suspend fun authenticate(reason: String): BiometricResult
}
