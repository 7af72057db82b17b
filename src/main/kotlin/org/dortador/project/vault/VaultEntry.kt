package org.dortador.project.vault

import kotlinx.serialization.Serializable

/**
 * Le contenu en clair d'une entrée du coffre.
 *
 * Tous les champs valent "" par défaut ; un champ resté à sa valeur par défaut
 * n'est pas écrit à la sérialisation et est restauré à "" s'il est absent.
 *
 * @property title étiquette libre (host, titre du secret...).
 * @property username nom d'utilisateur associé au secret.
 * @property secret mot de passe, token, clé, IP, contact...
 * @property url URL liée au secret, si applicable.
 * @property notes notes libres associées au secret.
 * @property content charge libre d'un secret (ligne de commande, description...).
 * @property format étiquette de format (clé stable de [VaultFormat]) associée
 * au contenu : JSON, SQL, .env...
 */
@Serializable
data class VaultEntry(
    val title: String = "",
    val username: String = "",
    val secret: String = "",
    val url: String = "",
    val notes: String = "",
    val content: String = "",
    val format: String = "",
)
