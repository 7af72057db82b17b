package org.dortador.project.portfolio.export

/**
 * Point d'accès plateforme pour l'export du portfolio. Null tant que non fourni.
 */
object PortfolioExporters {
    /** Enregistre un Markdown. */
    var saveMarkdown: (suspend (fileNameHint: String, markdown: String) -> String?)? = null

    /** Enregistre un PDF (même modèle que le Markdown). */
    var savePdf: (suspend (fileNameHint: String, doc: PortfolioDoc) -> String?)? = null
}
