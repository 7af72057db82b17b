package org.dortador.project.ui.focus

/** État affiché d'un bloc : libellé et icône. */
enum class BlockLook(val label: String, val icon: String) {
    /**
     * Planned and Due share the clock icon; only labels differ.
     */
    Planned("Prévue", "clock"), Due("À confirmer", "clock"),
    Done("Tenue", "check"), Missed("Non tenue", "x"),
}
