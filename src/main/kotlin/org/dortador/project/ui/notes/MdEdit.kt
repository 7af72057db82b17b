package org.dortador.project.ui.notes

/** Édition résultante d'une action Markdown : nouveau texte + plage de sélection souhaitée. */
data class MdEdit(val text: String, val start: Int, val end: Int = start)
