/*
 * Sort choices, each carrying a display label; only Name's label differs from its constant name.
 */
package org.dortador.project.ui.relations

internal enum class PeopleSort(public val label: String) {
    Note(label = "Note"),
    Name(label = "Nom"),
    Silence(label = "Silence"),
    Importance(label = "Importance"),
}
