package org.dortador.project.ui.admin

// Platform key to display label, one address field each in the downloads card.
private val PLATFORMS: List<Pair<String, String>> = listOf(
    "windows" to "Windows",
    "macos" to "macOS",
    "linux" to "Linux",
    "android" to "Android",
    "ios" to "iPhone / iPad",
)
