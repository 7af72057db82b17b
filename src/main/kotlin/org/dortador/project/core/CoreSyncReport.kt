package org.dortador.project.core

/**
 * Bilan d'une synchronisation.
 *
 * @property pushed nombre d'opérations poussées.
 * @property pulled nombre d'opérations récupérées.
 * @property pushedLocalOffset position locale atteinte après le push.
 * @property lastGlobalOffset dernier curseur global reçu.
 */
data class CoreSyncReport(
    val pushed: Int,
    val pulled: Int,
    val pushedLocalOffset: Long,
    val lastGlobalOffset: Long,
)
