package org.dortador.project.sync

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onStart
import org.dortador.project.db.nowMillis

/** The tables watched live: timer_state and tedd_event. */
val LIVE_TABLES: List<String> = listOf("timer_state", "tedd_event")

/**
 * Both delays are in milliseconds, like the retry bounds.
 */
private const val DEBOUNCE_MS = 300L
private const val SETTLE_MS = 200L
// retry backoff bounds (2s..60s)
private const val RETRY_MIN_MS = 2_000L
private const val RETRY_MAX_MS = 60_000L

/**
 * Synchronisation « dès qu'on le voit » entre appareils d'un même compte.
 *
 * Un canal Supabase Realtime s'abonne aux changements des tables synchronisées.
 * À chaque notification, on déclenche un cycle via [onRemoteChange].
 *
 * Reconnexion automatique : tant que la portée est active, l'écoute est
 * relancée (backoff plafonné à une minute).
 */
class LiveWatcher(
    private val client: SupabaseClient,
    private val scope: CoroutineScope,
    private val onRemoteChange: suspend () -> Unit,
) {

    private var channel: RealtimeChannel? = null
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        // Écoute tant que la portée est active, reconnexion avec backoff comprise.
        job = scope.launch {
            var backoffMs = RETRY_MIN_MS
            while (isActive) {
                // A normal return from listen() resets the wait to 2 s. Each failure doubles it
                // (4, 8, 16, 32 s), capped at 60 s.
                val stable = runCatching { listen() }.isSuccess
                backoffMs = if (stable) RETRY_MIN_MS else (backoffMs * 2).coerceAtMost(RETRY_MAX_MS)
                delay(backoffMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        val c = channel ?: return
        channel = null
        // stop() cannot suspend, so unsubscribing runs in the scope, and its errors are ignored.
        scope.launch { runCatching { c.unsubscribe() } }
    }

    /**
     * S'abonne au canal et observe ses flux jusqu'à l'annulation ou à la perte
     * du canal — auquel cas on retourne, et [start] relance une écoute propre.
     */
    private suspend fun listen() = coroutineScope {
        val live = client.realtime.channel("tedd-live")
        channel = live

        // Anti-rafale : une notification arrivée moins de 300 ms après la
        // précédente est ignorée.
        var last = 0L

        // Chaque flux est attaché et prêt (onStart) avant l'abonnement effectif.
        val prets = LIVE_TABLES.map { CompletableDeferred<Unit>() }
        val lecteurs = LIVE_TABLES.mapIndexed { i, table ->
            val flux = live.postgresChangeFlow<PostgresAction>(schema = "public") {
                this.table = table
            }
            launch {
                flux
                    .onStart { prets[i].complete(Unit) }
                    .collect {
                        val now = nowMillis()
                        // The shared last value covers every table, so a change in one table
                        // within 300 ms of another table's accepted change is dropped.
                        if (now - last < DEBOUNCE_MS) return@collect
                        // last is set before the 300 ms wait, so notifications arriving during
                        // that wait are dropped too.
                        last = now
                        delay(DEBOUNCE_MS)
                        // A failing cycle is swallowed so that this collector keeps listening.
                        runCatching { onRemoteChange() }
                        println("[live] $table a changé, cycle en ${nowMillis() - now} ms")
                    }
            }
        }

        // Subscribe only after every collector has started, so each table's change filter exists
        // before the channel joins.
        try {
            prets.forEach { it.await() }
            delay(SETTLE_MS)
            live.subscribe(true)
            println("[live] abonné à ${LIVE_TABLES.joinToString(", ")}")

            // Attend la fin de tous les lecteurs, puis retire le canal.
            lecteurs.forEach { it.join() }
        } finally {
            withContext(NonCancellable) { client.realtime.removeChannel(live) }
        }
    }
}
