package org.dortador.project.ui.skills

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Singletons Compose de [AssistantView].
 *
 * <p>Chaque lambda composable ne capture rien : une seule instance est créée et la même référence
 * est passée à chaque composition, ce qui garde son identité stable.
 */
object AssistantViewSingletons {
    /** Icône de retour (flèche gauche). */
    private val backIconContent: @Composable () -> Unit =
        @Composable {
            // 18 dp, larger than the 16 dp plus icon; both are tinted with ink.
            TeddIcon("arrow-left", size = 18.dp, tint = TeddTokens.ink)
        }

    /** Icône Plus (16 dp). */
    private val plusIconContent: @Composable () -> Unit =
        @Composable {
            TeddIcon("plus", size = 16.dp, tint = TeddTokens.ink)
        }

    /** Historique vide (aucune conversation). */
    private val noConversationsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Has 8 dp of vertical padding, unlike the search-miss text below, which has none.
            Text(
                "Aucune conversation. Chacune garde son historique, sur tous tes appareils.",
                color = TeddTokens.inkMuted,
                style = TeddType.body,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }

    /** État vide de l'historique (recherche active sans résultat). */
    private val noResultsText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                "Aucun titre ne correspond.",
                color = TeddTokens.inkMuted,
                style = TeddType.body,
            )
        }

    /** État vide du fil de discussion. */
    private val noMessagesText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Uses bodyLg with a 24 dp top offset, unlike the two history messages, which use
            // body.
            Text(
                "Pose une question : l\'assistant répond à partir des ressources prêtes de la compétence, et cite ses sources.",
                color = TeddTokens.inkMuted,
                style = TeddType.bodyLg,
                modifier = Modifier.padding(top = 24.dp),
            )
        }

    /**
     * Returns the same stored instance on every call, so callers get an identical reference across
     * compositions.
     */
    fun backIcon(): @Composable () -> Unit = backIconContent

    /** Icône Plus (16 dp). Singleton : l'identité reste stable entre les compositions. */
    fun plusIcon(): @Composable () -> Unit = plusIconContent

    /** Historique vide (aucune conversation). */
    fun noConversationsNotice(): @Composable LazyItemScope.() -> Unit = noConversationsText

    /** État vide de l'historique (recherche active sans résultat). */
    fun noResultsNotice(): @Composable LazyItemScope.() -> Unit = noResultsText

    /** État vide du fil de discussion. */
    fun noMessagesNotice(): @Composable LazyItemScope.() -> Unit = noMessagesText
}
