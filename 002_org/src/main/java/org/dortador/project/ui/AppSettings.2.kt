package org.dortador.project.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Storage key names; renaming one loses any value saved under the old name.
 */
private const val KEY_HIDE_BALANCE = "hide_balance"
private const val PANE_PREFIX = "pane."
private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
private const val KEY_SYNC_ENABLED = "sync_enabled"
private const val KEY_SYNC_LAST_AT = "sync_last_at"
private const val KEY_SUPABASE_URL = "supabase_url"
private const val KEY_SUPABASE_ANON_KEY = "supabase_anon_key"
private const val KEY_BACKUP_AUTO = "backup_auto"
private const val KEY_BACKUP_FREQUENCY = "backup_frequency"

const val DEFAULT_BACKUP_FREQUENCY = "twice_monthly"

/** Prénom par défaut de l'utilisateur. */
const val DEFAULT_USER_NAME = "Alix"

/** Filtres Finance par défaut : période et devise. */
const val DEFAULT_FIN_PERIOD = "all"
/**
 * ISO 4217 currency code.
 */
const val DEFAULT_FIN_CURRENCY = "XOF"

/** Durées Pomodoro par défaut (minutes). */
const val DEFAULT_POMO_FOCUS = 25
const val DEFAULT_POMO_SHORT = 5
const val DEFAULT_POMO_LONG = 15

/** Réglages de l'application fournis à la composition ; aucune valeur par défaut. */
internal val LocalAppSettings: ProvidableCompositionLocal<AppSettings> = staticCompositionLocalOf<AppSettings> {
    // Fails on first read when no provider is present, rather than running on silent defaults.
    error("AppSettings non fourni — englober dans un CompositionLocalProvider(LocalAppSettings provides …).")
}
