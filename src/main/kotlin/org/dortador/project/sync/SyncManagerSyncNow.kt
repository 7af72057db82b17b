package org.dortador.project.sync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import org.dortador.project.db.nowMillis

/**
 * Un passage de synchronisation.
 *
 * Étapes :
 *  1. state.status = Syncing, lastError effacé
 *  2. cycle du journal local (best-effort)
 *  3. `engine.sync()` sur Dispatchers.Default
 *  4. en succès : status = Idle, lastSyncAt = fin du passage
 *     en échec : status = Error, lastError = raison, lastSyncAt avancé seulement si des opérations ont été poussées
 */
internal suspend fun SyncManager.syncNowBody(trigger: SyncTrigger) {
    // Also builds the history entry id "run_<startedAt>".
    val startedAt = nowMillis()
    // Capturé AVANT le push : sert à mesurer la progression dans le journal d'historique
    // (combien d'opérations ce passage a réellement résorbées).
    val pendingBefore = countPending()
    _state.update { it.copy(status = SyncStatus.Syncing, errorMessage = null) }
    // Cycle du journal local. Best-effort : un échec ne bloque pas la sync.
    runCatching { journalCycle?.invoke() }
    // Issue du passage, figée dans un Triple success/lastError/finishedAt (succès ou échec).
    var lastResult: SyncResult? = null
    val outcome = try {
        val result = withContext(Dispatchers.Default) { engine.sync() }
        // Kept outside the try so rememberTableOutcome receives null when engine.sync() threw
        // instead of returning.
        lastResult = result
        when (result) {
            is SyncResult.Success -> Triple(true, null, nowMillis())
            is SyncResult.Failure -> Triple(
                false,
                result.summary ?: result.cause.message ?: "Échec sur ${result.entity?.tableName ?: "?"}",
                nowMillis(),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other Throwable becomes a failed run here, with the message
        // falling back to the exception class name.
        Triple(false, e.message ?: e::class.simpleName ?: "Erreur inconnue", nowMillis())
    }
    val (success, err, finishedAt) = outcome
    println("[sync] passage ${if (success) "réussi" else "en échec : $err"}")
    // Mémorise le résultat par table.
    rememberTableOutcome(lastResult, finishedAt)
    // Opérations réellement poussées par ce passage (non négatif).
    val pushed = (pendingBefore - countPending()).coerceAtLeast(0)
    // Entrée du journal d'historique.
    val entry = SyncRunEntry(
        "run_$startedAt",
        startedAt,
        finishedAt,
        success,
        trigger,
        if (success) pendingBefore else pushed, // opérations résorbées par ce passage
        err,
    )
    // La date de dernière sync n'avance qu'en succès ou si des opérations ont été poussées.
    if (success || pushed > 0) {
        // A failed run still advances the date if it drained operations: 10 pending before and 7
        // after gives pushed = 3.
        appSettings.applySyncLastAt(finishedAt)
    }
    if (success) {
        // un succès réarme la cadence
        failuresInARow = 0
        // 0 means no retry is scheduled; the state exposes it as null.
        nextRetryAt = 0L
    } else {
        // un échec recule le prochain passage
        failuresInARow = failuresInARow + 1
        // The counter is incremented first, so the first failure asks backoffDelayMs for 1.
        nextRetryAt = finishedAt + SyncManager.backoffDelayMs(failuresInARow)
    }
    // Ajoute au journal (50 dernières entrées) et persiste.
    val newHistory = (listOf(entry) + _state.value.history).take(50)
    // Best-effort: if encoding or storing fails, the in-memory history is still updated below.
    runCatching { prefs.set("sync_history", historyJson.encodeToString(ListSerializer(SyncRunEntry.serializer()), newHistory)) }
    val remaining = countPending()
    _state.update {
        it.copy(
            status = if (success) SyncStatus.Idle else SyncStatus.Error,
            lastSyncAt = if (success || pushed > 0) finishedAt else it.lastSyncAt,
            pendingChanges = remaining,
            errorMessage = err,
            history = newHistory,
            nextRetryAt = nextRetryAt.takeIf { r -> r > 0L },
            consecutiveFailures = failuresInARow,
        )
    }
    // On relit les compteurs des tables.
    refreshTables()
}
