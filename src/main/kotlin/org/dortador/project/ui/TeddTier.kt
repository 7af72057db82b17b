package org.dortador.project.ui

/** Les quatre paliers et leur libellé. */
enum class TeddTier(val label: String) {
    Beginner("Débutant"),
    Bronze("Bronze"),
    Silver("Argent"),
    Gold("Or");

    /**
     * uppercase() does not depend on the device locale, so matching holds under any locale.
     * Accented and unaccented Débutant both map to Beginner.
     */
    companion object {
        /**
         * Palier tel que nommé par le core — comparaison insensible à la
         * casse. Null = palier absent ou inconnu.
         */
        fun fromCore(palier: String?): TeddTier? = when (palier?.uppercase()) {
            "DÉBUTANT", "DEBUTANT" -> Beginner
            "BRONZE" -> Bronze
            "ARGENT" -> Silver
            "OR" -> Gold
            else -> null
        }
    }
}
