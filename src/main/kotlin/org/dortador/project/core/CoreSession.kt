package org.dortador.project.core

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.dortador.project.db.nowMillis
import org.dortador.project.db.randomUuid
import org.dortador.project.recordParcoursLeafToggle

// Composition local holding the current CoreSession; null until one is provided.
val LocalCoreSession = staticCompositionLocalOf<CoreSession?> { null }

// Time-of-day bucket from the UTC wall-clock hour.
internal fun currentTimeOfDay(nowMillis: Long): String = when ((nowMillis / 3_600_000L % 24).toInt()) {
    in 6..11 -> "morning"
    in 12..17 -> "afternoon"
    in 18..23 -> "evening"
    else -> "night"
}

// Tiny zero-dependency field read off a flat JSON object. Not a general JSON parser.
internal fun jsonField(json: String, name: String): String? {
    val key = "\"$name\":"
    // The first match anywhere wins, including keys in nested objects or inside string values.
    val start = json.indexOf(key)
    if (start < 0) return null
    var i = start + key.length
    while (i < json.length && json[i] == ' ') i++
    if (i >= json.length) return null
    // An unquoted value runs to the next comma, closing brace or end, so {"n": 5} gives "5".
    if (json[i] != '"') {
        val end = generateSequence(i) { it + 1 }
            .firstOrNull { it >= json.length || json[it] == ',' || json[it] == '}' } ?: json.length
        return json.substring(i, end).trim().ifEmpty { null }
    }
    // A quoted value ends at the next quote character, escaped or not.
    val end = json.indexOf('"', i + 1)
    return if (end < 0) null else json.substring(i + 1, end)
}

/**
 * Pont entre l'application et le noyau.
 *
 * Chaque écriture est suivie d'une relecture des réactions, de l'instantané et
 * de la recommandation, puis d'une synchronisation du journal.
 */
class CoreSession(
    /** Le cœur embarqué, ou null s'il n'y en a pas. */
    val bridge: TeddCoreBridge?,
    /** La portée où tournent les écritures et les synchronisations. */
    private val scope: CoroutineScope,
    private val deviceId: String = "inconnu",
) {
    private val _reactions = MutableStateFlow<List<CoreReaction>>(emptyList())
    val reactions: StateFlow<List<CoreReaction>> = _reactions

    private val _snapshot = MutableStateFlow<CoreSnapshot?>(null)
    val snapshot: StateFlow<CoreSnapshot?> = _snapshot

    private val _recommendation = MutableStateFlow<CoreRecommendation?>(null)
    val recommendation: StateFlow<CoreRecommendation?> = _recommendation

    private var cursor = 0L

    // ------------------------------------------------------------ synchronisation

    /** Le dernier cycle de synchronisation, sous les yeux de l'opérateur. */
    private val _lastSync = MutableStateFlow<CoreSyncReport?>(null)
    val lastSync: StateFlow<CoreSyncReport?> = _lastSync

    /** Le transport de synchronisation. Sans lui, pas de cycle. */
    var transport: CoreJournalTransport? = null

    /** Pose le transport de synchronisation (null le retire). */
    @JvmName("useTransport")
    fun setTransport(transport: CoreJournalTransport?) {
        this.transport = transport
    }

    /**
     * Le cœur distant : les actions s'y publient quand aucun cœur n'est
     * embarqué, et son instantané y est relu.
     */
    var remote: RemoteCore? = null

    /** Le compteur propre à cet appareil, qui numérote ses actions envoyées au cœur. */
    private var remoteOffset = 0L

    /** Le contexte de la recommandation, posé par `start`. */
    private var context: RecoContext? = null

    /** Une seule conversation à la fois avec un cœur distant. */
    private val remoteLock = Mutex()

    /** Une seule synchronisation du journal à la fois. */
    private val cycleMutex = Mutex()

    /** Une seule relecture des réactions à la fois, curseur compris. */
    private val reactionsMutex = Mutex()

    /**
     * Reads the reactions after the cursor, one reader at a time. New reactions go in front,
     * reversed, so the list stays newest first; an empty read leaves the list as it was.
     */
    private suspend fun readNewReactions(core: TeddCoreBridge) = reactionsMutex.withLock {
        val fresh = core.reactionsSince(cursor)
        cursor = fresh.cursor
        if (fresh.reactions.isNotEmpty()) _reactions.value = fresh.reactions.reversed() + _reactions.value
    }

    /** Le noyau répond-il, sous une forme ou sous l'autre ? */
    val available: Boolean get() = bridge != null || remote != null

    /** Le cœur est-il embarqué ? */
    val local: Boolean get() = bridge != null

    /**
     * Réveille le raisonnement : synchronisation du journal, catch-up, puis
     * réactions, instantané et recommandation.
     *
     * S'exécute en arrière-plan.
     */
    fun start(timeOfDay: String, fatigue: String, focusStreak: Int, physicalReady: Boolean) {
        // Without an embedded core nothing happens, and no context is set, so
        // refreshRecommendation stays silent afterwards.
        val core = bridge ?: return
        context = RecoContext(fatigue, focusStreak, physicalReady)

        scope.launch(Dispatchers.Default) {
            runCatching {
                syncJournal()
                core.catchUp()
                // The screen starts again on each visit: those already shown stay.
                readNewReactions(core)
                _snapshot.value = core.snapshotJson().parseCoreSnapshot()
                _recommendation.value = core.recommendation(timeOfDay, fatigue, focusStreak, physicalReady)
            }.onFailure { println("[noyau] démarrage : ${it.message}") }
        }
    }

    /**
     * Ingère d'abord l'action, puis ne relit que les réactions postérieures au
     * curseur. Les anciennes ont déjà été affichées.
     */
    fun record(userId: String, eventJson: String) {
        val core = bridge
        // With no embedded core, the action goes to the remote core, and the cursor and reactions
        // are left alone.
        if (core == null) return recordRemote(userId, listOf(eventJson))

        scope.launch(Dispatchers.Default) {
            runCatching {
                core.appendEvent(userId, eventJson)
                core.catchUp()
                readNewReactions(core)
                _snapshot.value = core.snapshotJson().parseCoreSnapshot()
                refreshRecommendation()
            }.onFailure { println("[noyau] écriture : ${it.message}") }

            // La synchronisation suit, même si l'écriture a échoué.
            syncJournal()
        }
    }

    /** Une feuille de parcours cochée ou rouverte : le fait correspondant va au journal. */
    fun recordDelta(skillId: String, taskId: String, done: Boolean) =
        recordParcoursLeafToggle(this, skillId, taskId, done)

    /**
     * Inscrit un lot d'actions au journal du cœur, puis revoit réactions et
     * instantané **une seule fois**.
     *
     * Les actions sont inscrites dans l'ordre de la liste.
     */
    fun recordAll(userId: String, events: List<String>) {
        // An empty batch launches nothing, not even a synchronisation.
        if (events.isEmpty()) return
        val core = bridge
        if (core == null) return recordRemote(userId, events)

        scope.launch(Dispatchers.Default) {
            runCatching {
                for (eventJson in events) core.appendEvent(userId, eventJson)

                core.catchUp()
                readNewReactions(core)
                _snapshot.value = core.snapshotJson().parseCoreSnapshot()
                refreshRecommendation()
            }.onFailure { println("[noyau] écriture groupée : ${it.message}") }

            syncJournal()
        }
    }

    /**
     * Inscrit l'action **et** relit le journal avant de rendre l'instantané :
     * l'instantané rendu vient de ce passage. Null sans cœur embarqué ou en cas
     * d'échec.
     */
    suspend fun recordAndRead(userId: String, eventJson: String): CoreSnapshot? {
        // Only the embedded core is used. This path never falls back to the remote one, and it
        // runs on the caller's context.
        val core = bridge ?: return null
        return runCatching {
            core.appendEvent(userId, eventJson)
            core.catchUp()
            readNewReactions(core)
            val snapshot = core.snapshotJson().parseCoreSnapshot()
            _snapshot.value = snapshot
            refreshRecommendation()
            snapshot
        }.onFailure { println("[noyau] écriture : ${it.message}") }.getOrNull()
    }

    /**
     * Voie distante : publie les actions sous enveloppe, puis relit
     * l'instantané du cœur.
     */
    private fun recordRemote(userId: String, events: List<String>) {
        val wire = remote ?: return
        scope.launch(Dispatchers.Default) {
            runCatching {
                remoteLock.withLock {
                    // envelope runs inside the lock here, so offsets follow the order in which
                    // actions are published.
                    wire.publish(events.map { envelope(userId, it) })
                }
                // C'est l'instantané du cœur qui fait la vérité.
                _snapshot.value = remoteLock.withLock { wire.snapshotJson() }.parseCoreSnapshot()
            }.onFailure { println("[noyau] écriture distante : ${it.message}") }
        }
    }

    /** Mise sous enveloppe d'une action pour la voie distante ; le compteur est propre à l'appareil. */
    internal fun envelope(userId: String, eventJson: String): String {
        // The counter goes up before use, so the first envelope carries offset 1. It lives only in
        // memory and starts from zero for each session.
        remoteOffset += 1
        // eventJson goes in as it is, so it must already be a JSON value.
        return """{"event_id":"${randomUuid()}","offset":$remoteOffset,"device_id":"$deviceId",""" +
            """"timestamp_ms":${nowMillis()},"user_id":"$userId","payload":$eventJson}"""
    }

    /** Retire une réaction de la liste, côté client seulement. */
    fun dismiss(reaction: CoreReaction) {
        // A reaction is identified by offset and kind together, and every entry that matches both
        // is removed.
        _reactions.value = _reactions.value.filterNot { it.offset == reaction.offset && it.kind == reaction.kind }
    }

    /** Nombre d'ops au journal du cœur ; 0 sans cœur embarqué. */
    fun eventCount(): Long = bridge?.eventCount() ?: 0L

    /** Lance une synchronisation en arrière-plan. */
    fun sync() {
        scope.launch(Dispatchers.Default) { syncNow() }
    }

    /**
     * Synchronise le journal, puis relit l'instantané ; rend le dernier rapport
     * de synchronisation.
     */
    suspend fun syncNow(): CoreSyncReport? {
        syncJournal()
        // Cœur embarqué : l'instantané vient du cœur lui-même.
        val core = bridge
        if (core != null) runCatching {
            core.catchUp()
            _snapshot.value = core.snapshotJson().parseCoreSnapshot()
        }
        // With an embedded core, the remote core is never read here, even when one is set.
        if (bridge != null) return _lastSync.value
        val wire = remote ?: return _lastSync.value
        // Voie distante : le cœur tient les faits, ses instantanés les disent.
        runCatching { remoteLock.withLock { wire.snapshotJson() } }
            .onSuccess { _snapshot.value = it.parseCoreSnapshot() }
            .onFailure { println("[noyau] instantané distant : ${it.message}") }
        return _lastSync.value
    }

    /** Le contexte de la recommandation, hors moment de la journée. */
    private data class RecoContext(
        val fatigue: String,
        val focusStreak: Int,
        val physicalReady: Boolean,
    )

    /**
     * Recalcule la recommandation avec le contexte posé par `start` et le
     * moment courant ; les échecs sont ignorés.
     */
    private fun refreshRecommendation() {
        val core = bridge ?: return
        /**
         * No recommendation is computed until start has set the context.
         */
        val ctx = context ?: return
        runCatching {
            _recommendation.value = core.recommendation(
                currentTimeOfDay(nowMillis()), ctx.fatigue, ctx.focusStreak, ctx.physicalReady,
            )
        }
    }

    /**
     * Un passage exclusif : préparer le transport, synchroniser le cœur, clore
     * le cycle, puis publier le rapport.
     */
    private suspend fun syncJournal() {
        val core = bridge ?: return
        val wire = transport ?: return

        // A concurrent caller waits for the current cycle instead of skipping its own.
        cycleMutex.withLock {
            runCatching {
                // La préparation du transport tourne sur Dispatchers.Default.
                withContext(Dispatchers.Default) { wire.prepare(core) }
                val report = core.synchronize(wire)
                // afterCycle runs only when synchronize succeeded. After a failure, lastSync keeps
                // the previous report.
                wire.afterCycle()
                report
            }
                .onSuccess { _lastSync.value = it }
                .onFailure { println("[noyau] synchronisation : ${it.message}") }
        }
    }
}
