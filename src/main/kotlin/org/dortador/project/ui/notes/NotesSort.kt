package org.dortador.project.ui.notes

/** Ordre de la liste des notes. */
enum class NotesSort(val label: String) {
    /**
     * label is the text shown for each order.
     */
    Modified("Dernière modification"),
    Created("Date de création"),
    Title("Titre"),
}
