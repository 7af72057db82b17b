package org.dortador.project.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import org.dortador.project.core.CoreSession
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.server.PreferencesServerStore
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.settings.SupabaseConnector
import org.dortador.project.ui.settings.SyncBindings

/** Sync wiring: the [ServerSession], its bindings, and its connector. */
class TeddSync(
    val session: ServerSession,
    val bindings: SyncBindings?,
    val supabaseConnector: SupabaseConnector?,
)

/**
 * Wires the cloud client for the app: the auth [ServerSession] (restored at startup), the
 * server sync bindings ([createServerSyncBindings]) once an account is connected, and — while
 * no account is connected — a Supabase connector plus Supabase sync bindings when a URL and key
 * are configured.
 *
 * @param serverUrl the server API base; when blank, `TEDD_SERVER_URL` from [env] or the default
 *   API base is used.
 * @param syncScope parent scope; sync work runs in child supervisor scopes of it, and the server
 *   engine's scope is cancelled whenever the effect keyed on the session state is disposed.
 */
@Composable
internal fun rememberTeddSync(
    repos: TeddRepositories,
    appSettings: AppSettings,
    syncScope: CoroutineScope,
    deviceName: String,
    platform: String,
    env: (String) -> String? = { null },
    coreSession: CoreSession? = null,
    serverUrl: String = "",
): TeddSync {
    // An explicit serverUrl wins, then TEDD_SERVER_URL, then the default API base.
    val fixedUrl = if (serverUrl.isNotBlank()) serverUrl else env("TEDD_SERVER_URL")?.takeIf { it.isNotBlank() } ?: "https://api.cloud-sync.example"
    val store = remember { PreferencesServerStore(repos.preferences) }
    // One HttpClient shared by the session and the server sync engine: 30s request timeout and
    // WebSocket support.
    val http = remember {
        HttpClient {
            install(HttpTimeout) { requestTimeoutMillis = 30_000 }
            install(WebSockets)
        }
    }
    val session = remember {
        // restoreAtStartup runs once, inside remember, not on every recomposition.
        ServerSession(httpClient = http, store = store, deviceName = deviceName, platform = platform, serverUrl = fixedUrl, clock = ::nowMillis).also { restoreAtStartup(it) }
    }

    // The Supabase route: set up only while no server account is connected and a URL and key exist.
    val supabaseScope = remember { CoroutineScope(syncScope.coroutineContext + SupervisorJob(syncScope.coroutineContext[Job])) }
    // Evaluated once at first composition, since remember has no keys; later changes to the
    // Supabase URL or key do not rebuild these bindings.
    val supabaseBindings = remember {
        mutableStateOf<SyncBindings?>(null).also { holder ->
            val url = appSettings.supabaseUrl.ifBlank { env("SUPABASE_URL").orEmpty() }
            val key = appSettings.supabaseAnonKey.ifBlank { env("SUPABASE_ANON_KEY").orEmpty() }
            if (!session.connected && url.isNotBlank() && key.isNotBlank()) {
                holder.value = createSyncBindings(repos.db, appSettings, supabaseScope, url, key, coreSession)
            }
        }
    }
    val supabaseConnector = remember {
        CommonSupabaseConnector(
            db = repos.db,
            appSettings = appSettings,
            scope = supabaseScope,
            setBindings = { b -> supabaseBindings.value = b },
            coreSession = coreSession,
        )
    }

    // Server route: bindings built once the session is connected; torn down when the effect is disposed.
    val serverBindings = remember { mutableStateOf<SyncBindings?>(null) }
    DisposableEffect(session.connected, session.userId) {
        // Keyed on userId as well as connected, so switching accounts tears down the old engine
        // and builds a new one for the new user.
        val engineScope = CoroutineScope(syncScope.coroutineContext + SupervisorJob(syncScope.coroutineContext[Job]))
        if (session.connected) {
            // Exactly one route syncs at a time: once a server account is connected, disconnect any
            // Supabase route, cancel the work running in its scope and let the server sync own sync state.
            if (supabaseBindings.value != null || appSettings.supabaseUrl.isNotBlank()) {
                supabaseConnector.disconnect()
            }
            supabaseScope.coroutineContext[Job]?.cancelChildren()
            appSettings.applySyncEnabled(true)
            serverBindings.value = createServerSyncBindings(repos.db, appSettings, engineScope, session, store, http, coreSession)
        }
        onDispose {
            engineScope.coroutineContext[Job]?.cancel()
            // transport and remote are cleared only when server bindings were built, so a dispose
            // while disconnected leaves a Supabase-route coreSession untouched.
            if (serverBindings.value != null) {
                coreSession?.transport = null
                coreSession?.remote = null
            }
            serverBindings.value = null
        }
    }

    // Server bindings take precedence; Supabase bindings are used only when no server bindings
    // exist.
    return TeddSync(
        session = session,
        bindings = serverBindings.value ?: supabaseBindings.value,
        // The Supabase connector is offered only while no server account is connected.
        supabaseConnector = if (session.connected) null else supabaseConnector,
    )
}
