/*
 * Fixed set of asset kinds, each carrying a key, label, icon name and hex color.
 */
package org.dortador.project.ui.finance

// --- Assets ---

/** Asset kinds (key, label, icon, color). */
enum class AssetKind(val key: String, val label: String, val icon: String, val hex: String) {
    RealEstate("realestate", "Immobilier", "home", "#22508A"),
    Land("land", "Terrain", "flag", "#2D7A4F"),
    Stocks("stocks", "Bourse", "cards", "#0F7C8C"),
    Gold("gold", "Or et métaux", "spark", "#B8892C"),
    Vehicle("vehicle", "Véhicule", "grid", "#6F7D8C"),
    Other("other", "Autre", "wallet", "#9A6B3A");

    companion object {
        /**
         * A null or unknown key yields Other, so of("boat") and of(null) both return Other.
         */
        fun of(key: String?): AssetKind = entries.firstOrNull { it.key == key } ?: Other
    }
}
