package org.dortador.project.server

/**
 * Server-sent events, fed one line at a time. [line] returns (event, data) when a blank line
 * ends an event, else null. `data:` lines are joined with "\n", lines starting with ":" are
 * comments, and an event without an `event:` field is named "message".
 */
class SseLineParser {
    private var event: String? = null
    private val data = StringBuilder()
    private var hasData = false

    fun line(raw: String): Pair<String, String>? {
        val line = raw.removeSuffix("\r")
        if (line.isEmpty()) {
            if (event == null && !hasData) return null
            val out = (event ?: "message") to data.toString()
            event = null; data.setLength(0); hasData = false
            return out
        }
        if (line.startsWith(":")) return null
        val colon = line.indexOf(':')
        val field = if (colon < 0) line else line.substring(0, colon)
        var value = if (colon < 0) "" else line.substring(colon + 1)
        if (value.startsWith(" ")) value = value.substring(1)
        when (field) {
            "event" -> event = value
            "data" -> {
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
        return null
    }
}
