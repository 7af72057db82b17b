package org.dortador.project.ui

/**
 * Langue de l'interface : code ("fr" / "en") et libellé affiché.
 */
enum class Language(val code: String, val label: String) {
    /**
     * Codes are ISO 639-1 tags; each label is the language's own name.
     */
    French("fr", "Français"),
    English("en", "English"),
}
