package org.dortador.project.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * Décodage tolérant : clés inconnues ignorées, JSON lenient et valeurs invalides ramenées
 * aux valeurs par défaut.
 */
val coreJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

/**
 * Décode un snapshot ; retourne null si payload invalide.
 */
fun String.parseCoreSnapshot(): CoreSnapshot? =
    runCatching { coreJson.decodeFromString<CoreSnapshot>(this) }.getOrNull()
