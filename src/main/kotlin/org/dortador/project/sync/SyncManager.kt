package org.dortador.project.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.TeddDatabase
import com.valriza.db.Timer_state
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.dortador.project.db.nowMillis
import org.dortador.project.db.repo.PreferencesRepository
import org.dortador.project.ui.AppSettings

/**
 * Owns the sync UI state and runs every background sync loop on [scope],
 * independently of any screen being open.
 */
class SyncManager internal constructor(
    internal val db: TeddDatabase,
    internal val engine: SyncEngine,
    /** Persistent settings: sync enabled flag, backup settings and last sync time. */
    internal val appSettings: AppSettings,
    private val scope: CoroutineScope,
    private val liveTickMs: Long = LIVE_TICK_MS,
    /**
     * Optional journal drain, run before quiet and remote-triggered syncs so
     * buffered user actions join the cycle. Its failures are ignored.
     */
    flushCore: (suspend () -> Unit)? = null,
) {
    internal val journalCycle: (suspend () -> Unit)? = flushCore

    /**
     * countPending reads every dirty table synchronously while the object is being constructed.
     */
    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<SyncUiState> = _state.asStateFlow()

    internal val prefs = PreferencesRepository(db)

    /**
     * Per-table memory, persisted in `preferences`: `sync_ok_<table>` = ms
     * epoch of the last success, `sync_err_<table>` = the last error while
     * failing (cleared on the next success).
     */
    internal val lastOk = mutableMapOf<EntityKind, Long>()
    internal val lastError = mutableMapOf<EntityKind, String>()

    /**
     * Backoff memory: consecutive failures, and the time before which quiet
     * and automatic runs hold back.
     */
    internal var failuresInARow = 0
    /**
     * A value of 0 means no hold-back, because nowMillis is always past it.
     */
    internal var nextRetryAt = 0L

    internal val historyJson = Json { ignoreUnknownKeys = true }

    private var liveTicks = 0

    /** True while the remote change notifications are live; quiet polling then slows down. */
    @Volatile
    var bellLive = false

    private var bellPull: Job? = null

    init {
        // Memory is loaded before the first table refresh; both run in the same coroutine, so the
        // order holds.
        scope.launch {
            loadTableMemory()
            refreshTables()
        }
        scope.launch { autoBackupLoop() }
        scope.launch { liveLoop() }
        scope.launch { timerPushLoop() }
        scope.launch { dirtyPushLoop() }
        // Launch recovery: catch up on start, but only if a sync already
        // happened before (first enable stays a manual act).
        if (appSettings.syncEnabled && appSettings.syncLastAt > 0L) {
            syncNow(SyncTrigger.BootCatchup)
        }
    }

    /**
     * Persists the sync toggle, publishes it, and kicks an immediate
     * [SyncTrigger.Manual] sync when it is turned on.
     */
    fun setEnabled(on: Boolean) {
        appSettings.applySyncEnabled(on)
        _state.update { it.copy(enabled = on) }
        if (on) syncNow()
    }

    /**
     * Launches a sync cycle on [scope]. While a cycle is already running this
     * is a no-op returning an already completed job.
     */
    fun syncNow(trigger: SyncTrigger = SyncTrigger.Manual): Job {
        // Returning a completed job lets callers join or cancel the result without a special case.
        if (_state.value.status == SyncStatus.Syncing) return Job().apply { complete() }
        // The run itself (journal, engine.sync(), history, backoff) is in SyncManagerSyncNow.kt.
        return scope.launch { syncNowBody(trigger) }
    }

    /** Restores the per-table memory and the run history from `preferences`. */
    private suspend fun loadTableMemory() {
        val all = prefs.loadAll()
        EntityKind.entries.forEach { kind ->
            all["sync_ok_${kind.tableName}"]?.toLongOrNull()?.let { lastOk[kind] = it }
            all["sync_err_${kind.tableName}"]?.let { lastError[kind] = it }
        }
        // Undecodable history falls back to empty. ignoreUnknownKeys lets entries with extra
        // fields still decode.
        val history = all[KEY_HISTORY]?.let { raw ->
            runCatching { historyJson.decodeFromString(ListSerializer(SyncRunEntry.serializer()), raw) }.getOrNull()
        } ?: emptyList()
        if (history.isNotEmpty()) {
            _state.update { it.copy(history = history) }
        }
    }

    /** Backoff gate: true while quiet and automatic runs are held back after failures. */
    private fun holdingBack(): Boolean = nowMillis() < nextRetryAt

    /**
     * Folds one cycle's outcome into the per-table memory and persists it:
     * the failing tables record their error, every other table records a
     * success at [at].
     */
    internal suspend fun rememberTableOutcome(outcomeResult: SyncResult?, at: Long) {
        val failed: Map<EntityKind, String?> = when (outcomeResult) {
            is SyncResult.Failure -> buildMap {
                outcomeResult.failures.forEach { put(it.entity, it.message) }
                // This is a fallback for a failure that lists no per-table entries: it charges the
                // single entity with the cause message, or "erreur" when the message is null.
                if (isEmpty() && outcomeResult.entity != null) {
                    put(outcomeResult.entity, outcomeResult.cause.message ?: "erreur")
                }
                // A failure naming no table says nothing per table, so keep the memory.
                if (isEmpty()) return
            }
            SyncResult.Success -> emptyMap() // every table succeeded this cycle
            null -> return // no cycle ran, keep the memory
        }
        // Every table not in the failed map is stamped as succeeding at the same timestamp.
        for (kind in EntityKind.entries) {
            val err = failed[kind]
            if (err == null) {
                lastOk[kind] = at
                lastError.remove(kind)
                prefs.set("sync_ok_${kind.tableName}", at.toString())
                prefs.delete("sync_err_${kind.tableName}")
            } else {
                // lastOk is left as it was, so a failing table keeps the time of its last success.
                lastError[kind] = err
                prefs.set("sync_err_${kind.tableName}", err)
            }
        }
    }

    /**
     * Rebuilds the per-table list on [Dispatchers.Default]; the remote counts
     * from the last [checkRemote] are preserved.
     */
    fun refreshTables() {
        scope.launch {
            // The rebuilt rows would otherwise lose the remote counts, which only checkRemote
            // fills.
            val preserveRemote = _state.value.tables.associate { it.entity to it.remoteCount }
            val rows = withContext(Dispatchers.Default) {
                RefreshRowsTask(this@SyncManager, preserveRemote)()
            }
            _state.update { it.copy(tables = rows) }
        }
    }

    /** Reads the remote row count of every table; a failed read leaves that count empty. */
    fun checkRemote() {
        if (_state.value.checkingRemote) return
        scope.launch {
            _state.update { it.copy(checkingRemote = true) }
            val counts = mutableMapOf<EntityKind, Long?>()
            for (kind in EntityKind.entries) {
                counts[kind] =
                    runCatching { withContext(Dispatchers.Default) { CheckRemoteCountTask(this@SyncManager, kind)() } }.getOrNull()
            }
            // One timestamp for the whole pass.
            val at = nowMillis()
            _state.update { s ->
                s.copy(
                    tables = s.tables.map { t -> t.copy(remoteCount = counts[t.entity]) },
                    checkingRemote = false,
                    remoteCheckedAt = at,
                )
            }
        }
    }

    /** Runs [liveCycle] every [liveTickMs] while the scope is active. */
    private suspend fun liveLoop() {
        while (scope.coroutineContext.isActive) {
            // The delay comes first, so the first live cycle runs one tick after start.
            delay(liveTickMs)
            liveCycle()
        }
    }

    /** Runs a quiet live sync whenever the timer state has dirty rows. */
    private suspend fun timerPushLoop() {
        db.timerStateQueries.selectDirty().asFlow().mapToList(Dispatchers.Default).collect { dirty: List<Timer_state> ->
            if (dirty.isNotEmpty() && canRunQuietly()) {
                liveSync()
            }
        }
    }

    /** Quiet work only runs with sync on, no cycle running and no backoff. */
    internal fun canRunQuietly(): Boolean =
        appSettings.syncEnabled && _state.value.status != SyncStatus.Syncing && !holdingBack()

    /** Drains the journal, then syncs the live entities; all failures are ignored. */
    private suspend fun liveSync() {
        journalCycle?.let { cycle -> runCatching { cycle() } }
        runCatching { withContext(Dispatchers.Default) { engine.syncOnly(LIVE_ENTITIES) } }
    }

    /** One quiet live tick; while [bellLive] only every sixth tick syncs. */
    suspend fun liveCycle() {
        if (!canRunQuietly()) return
        liveTicks++
        if (bellLive && liveTicks % 6 != 0) return
        liveSync()
    }

    /** Debounced sync after a remote change notification; ignored while one is still running. */
    fun remoteChanged() {
        // Notifications that arrive while a pull is pending or running are dropped, so a burst
        // collapses into one sync.
        if (bellPull?.isActive == true) return
        bellPull = scope.launch {
            delay(BELL_DEBOUNCE_MS)
            // This is checked after the debounce, so a cycle started in the meantime makes this
            // pull skip.
            if (!appSettings.syncEnabled || _state.value.status == SyncStatus.Syncing) return@launch
            journalCycle?.let { cycle -> runCatching { cycle() } }
            // The result is discarded, so this path never touches the backoff or the per-table
            // memory.
            runCatching { withContext(Dispatchers.Default) { engine.syncOnly(EntityKind.entries) } }
            val remaining = countPending()
            _state.update { it.copy(pendingChanges = remaining) }
        }
    }

    /** Merges the dirty queries of every table and reacts to them after a debounce. */
    private suspend fun dirtyPushLoop() {
        val signals = EntityKind.entries.map { kind ->
            SyncEntityOps.dirtyQuery(kind, db).asFlow().map { }
        }
        merge(*signals.toTypedArray())
            .debounce(DIRTY_DEBOUNCE_MS)
            .collect {
                refreshTables()
                // Publishes the pending count and pushes the changes when quiet work may run.
                DirtyPushCollector(this).emit(Unit)
            }
    }

    /**
     * Every minute, with sync and auto backup on, no cycle running and no
     * backoff, runs an automatic sync when the `backup_frequency` interval has
     * elapsed since the last sync (0 = never synced → run now).
     */
    private suspend fun autoBackupLoop() {
        while (scope.coroutineContext.isActive) {
            delay(AUTO_TICK_MS)
            if (appSettings.syncEnabled && appSettings.backupAuto &&
                _state.value.status != SyncStatus.Syncing && !holdingBack()
            ) {
                val intervalMs = frequencyToIntervalMs(appSettings.backupFrequency)
                val last = appSettings.syncLastAt
                if (last == 0L) {
                    syncNow(SyncTrigger.Auto)
                } else if (nowMillis() - last >= intervalMs) {
                    syncNow(SyncTrigger.Auto)
                }
            }
        }
    }

    private fun frequencyToIntervalMs(key: String): Long = when (key) {
        "daily" -> 24L * 60 * 60 * 1000
        "weekly" -> 7L * 24 * 60 * 60 * 1000
        "twice_monthly" -> 15L * 24 * 60 * 60 * 1000
        "monthly" -> 30L * 24 * 60 * 60 * 1000
        else -> 15L * 24 * 60 * 60 * 1000 // unknown value → twice_monthly
    }

    /** Total pending (dirty) rows across all tables, counted directly from the database. */
    internal fun countPending(): Int =
        EntityKind.entries.sumOf { SyncEntityOps.selectDirty(it, db).size }

    /** Initial UI state from [AppSettings] and the pending dirty count. */
    private fun initialState(): SyncUiState {
        val lastAt = appSettings.syncLastAt
        return SyncUiState(
            enabled = appSettings.syncEnabled,
            status = SyncStatus.Idle,
            lastSyncAt = lastAt.takeIf { it > 0L },
            pendingChanges = countPending(),
            errorMessage = null,
        )
    }

    companion object {
        private const val KEY_HISTORY = "sync_history"
        /** Automatic backup scheduler tick. */
        private const val AUTO_TICK_MS = 60_000L
        /** Default tick of the quiet live loop. */
        private const val LIVE_TICK_MS = 5_000L
        /** Debounce of the reactive dirty signals. */
        private const val DIRTY_DEBOUNCE_MS = 300L
        /** Debounce of a remote change notification. */
        private const val BELL_DEBOUNCE_MS = 100L
        /** Tables synced by the quiet live cycle. */
        private val LIVE_ENTITIES = listOf(EntityKind.TimerState, EntityKind.PomodoroSession, EntityKind.PomodoroItem)
        private const val HISTORY_LIMIT = 50

        /**
         * Backoff progression: 1, 2, 4, 8, 16 minutes, then capped at 30 min,
         * from the [failuresInARow]-th consecutive failure.
         */
        fun backoffDelayMs(failuresInARow: Int): Long {
            // The shift is clamped to 0..5, so failures 1 to 6 give 1, 2, 4, 8, 16 and 32 minutes,
            // and the 30-minute cap trims 32. A count of 0 or below also yields 1 minute. Example:
            // the third failure gives 1 shl 2 = 4 min = 240,000 ms.
            val minutes = (1L shl (failuresInARow - 1).coerceIn(0, 5)).coerceAtMost(30L)
            return minutes * 60_000L
        }
    }
}
