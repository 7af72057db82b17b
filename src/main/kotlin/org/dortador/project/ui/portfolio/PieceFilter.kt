/*
 * Three choices for filtering pieces, each with its French display label.
 */
package org.dortador.project.ui.portfolio

/** Tri-state view filter. */
enum class PieceFilter(val label: String) {
    All("Toutes"),
    Published("Publiées"),
    Drafts("Brouillons"),
}
