package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.dortador.project.core.CoreSession
import org.dortador.project.core.SupabaseJournalTransport
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.settings.SyncBindings

/**
 * Arma el motor de sync: [SyncManager] + [LiveWatcher] (cambios en vivo) + puente al Core
 * (`CoreSession`, vía [SupabaseJournalTransport]). Devuelve los [SyncBindings] (Ajustes → Sync)
 * o null si no hay credenciales Supabase o si falla la inicialización.
 */
internal fun createSyncBindings(
    db: TeddDatabase,
    appSettings: AppSettings,
    scope: CoroutineScope,
    supabaseUrl: String?,
    supabaseAnonKey: String?,
    coreSession: CoreSession? = null,
): SyncBindings? {
    // A null or blank URL or key returns null before any client is built.
    val url = supabaseUrl?.takeIf { it.isNotBlank() } ?: return null
    val key = supabaseAnonKey?.takeIf { it.isNotBlank() } ?: return null
    // Try/catch + null: ante cualquier fallo de init del SDK, la app sigue sin romperse.
    return try {
        // One client is shared by the remote store, the Core journal transport and the live
        // watcher.
        val client = SupabaseRemoteStore.createClient(url, key)
        val remote = SupabaseRemoteStore(client)

        // The Clock calls nowMillis() on each read, not once at setup.
        val engine = SqlDelightSyncEngine(db, remote, Clock { nowMillis() })

        // Journal del Core: la sesión envía sus eventos a Supabase con un device id fijo.
        coreSession?.setTransport(SupabaseJournalTransport(client, "1ebb51ce-dca7-49b5-b657-401e32ca348d"))
        // Al sincronizar, también vacía el journal del Core. Construida ANTES de `LiveWatcher`
        // porque su ciclo en vivo es `SyncManager.liveCycle`.
        val manager = SyncManager(db, engine, appSettings, scope, flushCore = { coreSession?.syncNow() })
        // Host visible (sin esquema) para mostrar en Ajustes.
        val host = url.removePrefix("https://").removePrefix("http://").substringBefore("/")

        // Listener en vivo: cada cambio remoto dispara `SyncManager.liveCycle`.
        val watcher = LiveWatcher(client, scope, onRemoteChange = { manager.liveCycle() })

        // Sólo arranca el listener si el sync está habilitado; onToggle lo enciende/apaga en espejo.
        if (appSettings.syncEnabled) watcher.start()

        object : SyncBindings {
            override val state: StateFlow<SyncUiState> = manager.state
            override val projectUrl: String = host
            override fun onToggle(on: Boolean) {
                manager.setEnabled(on)
                // Mirrors the enabled flag; the start before this object covers the state at
                // creation.
                if (on) watcher.start() else watcher.stop()
            }
            override fun onSyncNow() { manager.syncNow() }
            override fun onCheckRemote() = manager.checkRemote()
        }
    } catch (_: Throwable) {
        // Any Throwable, Errors included, yields null, the same result as missing credentials.
        null
    }
}

/**
 * Passes no coreSession, so no journal transport is set and flushCore does nothing.
 */
@Deprecated("Use createSyncBindings instead (multiplatform).", ReplaceWith("createSyncBindings(db, appSettings, scope, supabaseUrl, supabaseAnonKey)"))
internal fun createDesktopSyncBindings(
    db: TeddDatabase, appSettings: AppSettings, scope: CoroutineScope,
    supabaseUrl: String?, supabaseAnonKey: String?,
): SyncBindings? = createSyncBindings(db, appSettings, scope, supabaseUrl, supabaseAnonKey)
