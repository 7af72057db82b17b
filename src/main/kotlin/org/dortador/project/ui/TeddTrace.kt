package org.dortador.project.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect

/**
 * Compteur de recompositions, derrière un drapeau. INACTIF par défaut ;
 * s'allume via [enabled].
 */
object TeddTrace {
    var enabled: Boolean = false
    private val counts = HashMap<String, Int>()

    fun hit(tag: String) {
        if (!enabled) return
        counts[tag] = (counts[tag] ?: 0) + 1
    }

    fun count(tag: String): Int = counts[tag] ?: 0

    /**
     * Returns a new map ordered by tag.
     */
    fun snapshot(): Map<String, Int> = counts.entries.sortedBy { it.key }.associate { it.key to it.value }

    fun reset() = counts.clear()
}

/** Marque une recomposition sous [tag]. Rien d'autre (no-op) tant que le drapeau est inactif. */
@Composable
fun RecompositionProbe(tag: String) {
    // SideEffect runs only once a composition is applied, so discarded compositions are never
    // counted.
    if (TeddTrace.enabled) SideEffect { TeddTrace.hit(tag) }
}
