/*
 * Fallback authenticator: never available, and every authentication returns NotAvailable.
 */
package org.dortador.project.auth

internal class NoBiometric : BiometricAuthenticator {
    override suspend fun isAvailable(): Boolean = false
    override suspend fun authenticate(reason: String): BiometricResult = BiometricResult.NotAvailable
}
