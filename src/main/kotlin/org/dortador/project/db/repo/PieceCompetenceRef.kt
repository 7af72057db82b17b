package org.dortador.project.db.repo

/**
 * Link from a piece to a competence, optionally narrowed to one criterion
 * and carrying a free-text note.
 */
data class PieceCompetenceRef(
    val competenceId: String,
    val criterionId: String? = null,
    val note: String? = null,
)
