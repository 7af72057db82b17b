package org.dortador.project.server

import kotlinx.serialization.json.Json

/** Build a [ServerPublication] from JSON text, ignoring unknown keys. */
fun parseServerPublication(text: String): ServerPublication =
    Json { ignoreUnknownKeys = true }.decodeFromString(ServerPublication.serializer(), text)
