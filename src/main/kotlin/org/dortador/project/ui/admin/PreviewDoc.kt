package org.dortador.project.ui.admin

import org.dortador.project.server.ServerSeries

/** Le document actuellement ouvert dans l'éditeur, tel qu'affiché dans l'aperçu. */
data class PreviewDoc(
    val kind: String,                           // "note" | "portfolio_piece" | autre (page)
    val lang: String,
    val slug: String,
    val title: String,
    val body: String,                           // markdown
    val subtitle: String = "",
    val summary: String = "",
    val cover: String = "",
    val images: List<Pair<String, String>> = emptyList(),
    val links: List<Pair<String, String>> = emptyList(),
    val stats: List<Pair<String, String>> = emptyList(),
    val tags: List<String> = emptyList(),
    val series: ServerSeries? = null,           // série rattachée
    val role: String? = null,                   // home | about
    val publishedAtMs: Long = 0,
    val online: Boolean = false,
    val draft: Boolean = false,
) {
    /** Route publique (avec préfixe linguistique). */
    val path: String get() = when {
        // Kind is tested before role, so a note or portfolio piece that also has a role still gets
        // its blog or portfolio route.
        kind == "note" -> "/$lang/blog/$slug"
        kind == "portfolio_piece" -> "/$lang/portfolio/$slug"
        role == "home" -> "/$lang/"
        // Only "en" gets "about/"; every other language, including unknown ones, gets the French
        // "a-propos/" segment.
        role == "about" -> "/$lang/" + (if (lang == "en") "about/" else "a-propos/")
        else -> "/$lang/$slug"
    }

    /** Rubrique affichée pour le document. */
    val rubric: String get() = when {
        // Same precedence as path: kind wins over role, and anything else falls to "Page".
        kind == "note" -> "Blog"
        kind == "portfolio_piece" -> "Portfolio"
        role == "home" -> "Accueil"
        role == "about" -> "À propos"
        else -> "Page"
    }

    /** Temps de lecture basé sur le corps markdown (≈ 220 mots/min, au moins 1). */
    val readingMinutes: Int get() = body.split(Regex("\\s+"))
        .count { it.isNotBlank() }.div(220).coerceAtLeast(1)
}
