package org.dortador.project.ui.portfolio

/**
 * What an export produces, with its display label and base file name.
 */
enum class ExportKind(val label: String, val fileName: String) {
    /**
     * File names are bases without an extension.
     */
    Recueil("Recueil", "recueil-competences"),

    Portfolio("Portfolio", "portfolio"),

    /** Portfolio and recueil together. */
    All("Portfolio + recueil", "portfolio-et-recueil"),
}
