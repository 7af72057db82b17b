package org.dortador.project.portfolio.export

/**
 * Modèle de document de portfolio : liste ordonnée de [DocBlock]. Ce modèle est commun
 * au rendu Markdown et au rendu PDF.
 */
data class PortfolioDoc(
    val title: String,
    val subtitle: String?,
    val generatedAt: String,
    val blocks: List<DocBlock>,
)
