package org.dortador.project.portfolio

/**
 * Statuts du cycle de vie d'une pièce : [DRAFT] (brouillon) ou [PUBLISHED] (publiée).
 */
object PieceStatus {
    /**
     * Plain string constants: any other status string matches neither value.
     */
    const val DRAFT = "draft"
    const val PUBLISHED = "published"
}
