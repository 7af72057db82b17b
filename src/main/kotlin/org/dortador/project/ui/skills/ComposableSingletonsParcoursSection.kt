package org.dortador.project.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Singletons Compose de [ParcoursSection].
 */
object ParcoursSectionSingletons {
    /** Lambda pour l'état `done` : icône Check d'État terminé (12 dp, stroke 2.4). */
    private val doneStepIconContent: @Composable () -> Unit =
        @Composable {
            // Tinted with the background token rather than ink, unlike the play icon. The 2.4 dp
            // stroke is set only here.
            TeddIcon("check", size = 12.dp, tint = TeddTokens.bg, strokeWidth = 2.4f.dp)
        }

    /** Lambda pour l'état `current` : icône Play de l'étape en cours (12 dp). */
    private val currentStepIconContent: @Composable () -> Unit =
        @Composable {
            // Same 12 dp size as the check icon. No strokeWidth is passed.
            TeddIcon("play", size = 12.dp, tint = TeddTokens.ink)
        }

    /** Icône état `done` (Check). Singleton : identité stable entre les compositions. */
    fun doneStepIcon(): @Composable () -> Unit = doneStepIconContent

    /** Icône état `current` (Play). Singleton : identité stable entre les compositions. */
    fun currentStepIcon(): @Composable () -> Unit = currentStepIconContent
}
