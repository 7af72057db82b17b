package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable

/**
 * Singletons Compose de [SkillsView].
 */
object SkillsViewSingletons {
    /**
     * Lambda no-op pour les emplacements optionnels. Singleton : l'identité reste stable entre
     * les compositions.
     */
    private val noOp: @Composable () -> Unit = {}

    /**
     * Lambda no-op pour les emplacements optionnels. Singleton : l'identité reste stable entre
     * les compositions.
     */
    fun noOpContent(): @Composable () -> Unit = noOp
}
