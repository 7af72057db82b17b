package org.dortador.project.ui.pomodoro

/**
 * Titre résolu et contexte humain d'un `Pomodoro_item`, tel que retourné par `resolveItemTitle`.
 */
data class ResolvedTitle(
    val title: String,
    val context: String,
    val minutes: Int? = null,
)
