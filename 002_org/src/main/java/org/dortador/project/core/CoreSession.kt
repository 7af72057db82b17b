package org.dortador.project.core

import androidx.compose.runtime.staticCompositionLocalOf

// Composition local holding the current CoreSession; null until one is provided.
val LocalCoreSession = staticCompositionLocalOf<CoreSession?> { null }

// Time-of-day bucket from the UTC wall-clock hour.
internal fun currentTimeOfDay(nowMillis: Long): String = when ((nowMillis / 3_600_000L % 24).toInt()) {
    in 6..11 -> "morning"
    in 12..17 -> "afternoon"
    in 18..23 -> "evening"
    else -> "night"
}

// Tiny zero-dependency field read off a flat JSON object. Not a general JSON parser.
internal fun jsonField(json: String, name: String): String? {
    val key = "\"$name\":"
    // The first match anywhere wins, including keys in nested objects or inside string values.
    val start = json.indexOf(key)
    if (start < 0) return null
    var i = start + key.length
    while (i < json.length && json[i] == ' ') i++
    if (i >= json.length) return null
    // An unquoted value runs to the next comma, closing brace or end, so {"n": 5} gives "5".
    if (json[i] != '"') {
        val end = generateSequence(i) { it + 1 }
            .firstOrNull { it >= json.length || json[it] == ',' || json[it] == '}' } ?: json.length
        return json.substring(i, end).trim().ifEmpty { null }
    }
    // A quoted value ends at the next quote character, escaped or not.
    val end = json.indexOf('"', i + 1)
    return if (end < 0) null else json.substring(i + 1, end)
}
