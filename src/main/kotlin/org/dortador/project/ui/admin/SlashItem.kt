package org.dortador.project.ui.admin

/**
 * Une entrée de la palette « / ».
 *
 * [insert] est le texte inséré ; [cursorBack] recule le curseur d'autant
 * de caractères (0 = à la fin).
 */
private class SlashItem(
    val code: String,
    val label: String,
    val insert: String,
    val cursorBack: Int = 0
)
