package org.dortador.project.ui.portfolio

/** The two tabs of the portfolio page. */
enum class PortfolioTab(
    val label: String,
) {
    /**
     * Each label equals its constant's name.
     */
    Recueil("Recueil"),
    Portfolio("Portfolio"),
}
