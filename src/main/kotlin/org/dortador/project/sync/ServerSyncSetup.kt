package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.dortador.project.core.CoreSession
import org.dortador.project.db.nowMillis
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStore
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.settings.SyncBindings

private const val KEY_SYNC_ORIGIN = "server.sync_origin"

/**
 * Once per server origin (url and user id), marks every row dirty and clears the sync
 * cursors so the local data is sent to the newly attached server. The origin is then
 * remembered in [store]. Returns true when this reset happened, false when the origin
 * was already prepared.
 */
suspend fun prepareServerSync(db: TeddDatabase, session: ServerSession, store: ServerStore): Boolean {
    val origin = "${session.url}|${session.userId}"
    // Only a changed url or user id triggers the reset, so reattaching to the same origin never
    // resends everything.
    if (store.get(KEY_SYNC_ORIGIN) == origin) return false
    // Marking and cursor clearing commit together, so no rows end up dirty while old cursors are
    // still in place.
    db.transaction {
        db.syncResetQueries.markAllDirty()
        db.syncCursorQueries.clearAll()
    }
    // Stored only after the transaction succeeds; if it throws, the next call retries the reset.
    store.set(KEY_SYNC_ORIGIN, origin)
    return true
}

/**
 * Build the server-mode [SyncBindings], or null when the session is not connected or has
 * no user id. Sync carries files as well through [FileAwareSyncEngine].
 */
internal fun createServerSyncBindings(
    db: TeddDatabase,
    appSettings: AppSettings,
    scope: CoroutineScope,
    session: ServerSession,
    store: ServerStore,
    http: HttpClient,
    coreSession: CoreSession? = null,
): SyncBindings? {
    if (!session.connected || session.userId.isBlank()) return null
    // Route file content through the server and publish the transfer for the rest of the app.
    val files = FileTransfer(db, session)
    TeddFiles.transfer = files
    val remote = RustRemoteStore(session, db)
    val engine = FileAwareSyncEngine(
        engine = SqlDelightSyncEngine(db, remote, { nowMillis() }),
        files = files,
    )
    // The journal travels to the server through its own transport, keyed by the origin.
    coreSession?.let { it.transport = ServerJournalTransport(session, store, origin = "${session.url}|${session.userId}") }
    // A non-local core session also syncs against the server.
    if (coreSession != null && !coreSession.local) {
        coreSession.remote = ServerRemoteCore(session)
        coreSession.sync()
    }
    val manager = SyncManager(db, engine, appSettings, scope) { coreSession?.syncNow() }
    scope.launch {
        // Failures are swallowed here; since the origin then stays unstored, the reset runs again
        // on a later setup.
        runCatching { prepareServerSync(db, session, store) }
    }
    // The bell triggers a remote check when the server signals changes; its live state
    // is passed on to the manager.
    val bell = ServerBell(
        http = http,
        session = session,
        scope = scope,
        onBell = { manager.remoteChanged() },
    )
    scope.launch { bell.live.collect { manager.bellLive = it } }
    bell.start()
    return object : SyncBindings {
        override val state: StateFlow<SyncUiState> = manager.state
        // Strips the scheme and everything from the first slash, leaving host and any port for
        // display.
        override val projectUrl: String =
            session.url.removePrefix("https://").removePrefix("http://").substringBefore("/")

        override fun onToggle(on: Boolean) {
            manager.setEnabled(on)
        }

        override fun onSyncNow() {
            manager.syncNow()
        }

        override fun onCheckRemote() {
            manager.checkRemote()
        }
    }
}
