package org.dortador.project.auth

/** Résultat d'un appel de vérification biométrique. */
sealed interface BiometricResult {
    data object Success : BiometricResult
    data object Cancelled : BiometricResult
    data object NotAvailable : BiometricResult
    /**
     * Only Error carries data; the other outcomes are singleton objects.
     */
    data class Error(val message: String) : BiometricResult
}
