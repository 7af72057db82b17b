package org.dortador.project.vault

import kotlinx.serialization.Serializable

/**
 * Paramètres de dérivation stockés avec un trousseau (JSON) : algorithme, nombre
 * d'itérations, sel base64 et drapeau [auto] (clé protégée par le secret de l'appareil).
 */
@Serializable
data class VaultKdf(
    val alg: String = Vault.KDF_PBKDF2,
    val iter: Int = Vault.ITERATIONS,
    val salt: String,
    val auto: Boolean = false,
)
