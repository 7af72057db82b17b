/*
 * Closed set of note list filters, where Tag and Book carry a name or id.
 */
package org.dortador.project.ui.notes

sealed interface NotesFilter {
    data object All : NotesFilter
    data object Pinned : NotesFilter
    data object Favorites : NotesFilter
    data class Tag(val name: String) : NotesFilter
    data class Book(val id: String) : NotesFilter
    data object Trash : NotesFilter
}
