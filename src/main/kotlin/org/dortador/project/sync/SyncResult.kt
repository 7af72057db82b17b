package org.dortador.project.sync

/** Résultat d'un passage de synchronisation. */
sealed interface SyncResult {
    /** Le passage a réussi. */
    data object Success : SyncResult

    /**
     * Le passage a échoué.
     *
     * @param entity le domaine qui a échoué ; null si aucun domaine n'est en cause.
     * @param cause l'exception d'origine.
     * @param summary message lisible et court de la raison de l'échec, prêt pour l'UI
     *   (state.lastError) et les logs — null si on n'a pas pu le produire.
     * @param failures échecs par élément du passage. Vide par défaut.
     */
    data class Failure(
        val entity: EntityKind?,
        val cause: Throwable,
        val summary: String? = null,
        val failures: List<SyncEntityFailure> = emptyList(),
    ) : SyncResult
}
