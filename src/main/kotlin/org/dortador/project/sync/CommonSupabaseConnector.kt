/*
 * Connects the app to a Supabase project from the settings screen and disconnects it again.
 * connect first pings with a throwaway client, so stored settings change only after that ping
 * succeeds and sync bindings are built. It then saves the URL and key, publishes the bindings
 * through setBindings and switches sync on. Failures come back as user-facing strings, and null
 * means success. isConnected and currentUrl read only the stored settings, which disconnect
 * clears.
 */
package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import io.github.jan.supabase.exceptions.RestException
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.core.CoreSession
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.settings.SupabaseConnector
import org.dortador.project.ui.settings.SyncBindings

/** [SupabaseConnector] commun : connexion Supabase depuis les Reglages. */
class CommonSupabaseConnector internal constructor(
    private val db: TeddDatabase,
    private val appSettings: AppSettings,
    private val scope: CoroutineScope,
    private val setBindings: (SyncBindings?) -> Unit,
    private val coreSession: CoreSession? = null,
) : SupabaseConnector {

    /**
     * Only checks that both stored values are non-blank. No network call is made, so a key the
     * server now rejects still reads as connected.
     */
    override val isConnected: Boolean
        get() = appSettings.supabaseUrl.isNotBlank() && appSettings.supabaseAnonKey.isNotBlank()

    override suspend fun connect(url: String, anonKey: String): String? = try {
        // 1) test reseau sur un client TEMPORAIRE : ne touche pas aux settings globaux si echec
        val testClient = SupabaseRemoteStore.createClient(url, anonKey)
        val testStore = SupabaseRemoteStore(testClient)
        // A failed ping returns from connect straight away with a mapped message, before any
        // binding or setting is touched.
        try { testStore.ping() } catch (t: Throwable) { return mapPingError(t) }
        // 2) ping OK -> on bascule la config globale
        val b = createSyncBindings(
            db = db,
            appSettings = appSettings,
            scope = scope,
            supabaseUrl = url,
            supabaseAnonKey = anonKey,
            coreSession = coreSession,
        )
        // A null result also leaves the settings untouched, since they are written only below this
        // line.
        if (b == null) return "Impossible d'initialiser le client Supabase (URL ou clé invalide)"
        appSettings.applySupabaseUrl(url)
        appSettings.applySupabaseAnonKey(anonKey)
        setBindings(b)
        // Through the bindings, so the manager's state shows sync on and the live watcher starts.
        b.onToggle(true)
        null
    } catch (t: Throwable) {
        // Any other throw ends here, whether from client creation, binding setup or onToggle. The
        // text falls back from the message to the class name, then to a fixed string.
        t.message ?: t::class.simpleName ?: "Erreur inconnue lors de la connexion"
    }

    private fun mapPingError(t: Throwable): String {
        // supabase-kt keeps the HTTP status in RestException.statusCode, not in the message.
        val status = (t as? RestException)?.statusCode?.toString().orEmpty()
        // The status is put in front of the lower-cased message, so one substring search covers
        // both. A non-REST error has an empty status, so a read that timed out gives " read timed
        // out" and reaches the timeout branch.
        val msg = "$status ${t.message?.lowercase().orEmpty()}"
        // Branches are tried in order and the first match wins, so a RestException with status 401
        // gets the anon key message whatever its text says.
        return when {
            "401" in msg || "unauthorized" in msg ->
                "Clé anon refusée par Supabase. Vérifie l'anon key dans Project Settings → API."
            "404" in msg || "not found" in msg || "does not exist" in msg ->
                "Table \"organization\" absente. Applique d'abord supabase_schema.sql dans le SQL Editor."
            "403" in msg || "permission denied" in msg ->
                "Accès refusé par Row Level Security. Désactive RLS ou ajoute une policy lecture."
            "host" in msg || "resolve" in msg || "unknown" in msg ->
                "URL Supabase introuvable. Format attendu : https://xxxxx.supabase.co"
            "timeout" in msg || "timed out" in msg ->
                "Timeout réseau. Vérifie ta connexion ou ton firewall."
            else -> "Échec du test : ${t.message ?: t::class.simpleName ?: "erreur inconnue"}"
        }
    }

    override fun disconnect() {
        // Sync is turned off before the URL and key are blanked. Emptying them makes isConnected
        // false, and setBindings(null) then drops the bindings.
        appSettings.applySyncEnabled(false)
        appSettings.applySupabaseUrl("")
        appSettings.applySupabaseAnonKey("")
        setBindings(null)
    }

    /**
     * This is an empty string after disconnect, because disconnect blanks the stored URL.
     */
    override val currentUrl: String get() = appSettings.supabaseUrl
}
