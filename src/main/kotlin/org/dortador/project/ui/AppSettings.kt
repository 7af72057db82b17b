package org.dortador.project.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valriza.db.User_profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.dortador.project.db.repo.PreferencesRepository
import org.dortador.project.db.repo.UserProfileRepository
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Account + appearance settings. Everything the settings screens write lives
 * here as reactive Compose state.
 *
 * Profile + personalisation is persisted via [UserProfileRepository]. Soft prefs
 * (pane layout, hide_balance, biometric, sync flags, Supabase creds, backup)
 * go to key/value storage via [PreferencesRepository].
 *
 * Construct with `AppSettings()` for an in-memory instance (no persistence) or
 * `AppSettings(prefsRepo, userProfileRepo, initialPrefs, initialProfile)` to persist.
 *
 * `adoptProfile(p)` pushes an updated profile row back into the in-memory state
 * without callers having to set every field by hand.
 */
internal class AppSettings(
    private val prefsRepo: PreferencesRepository? = null,
    private val userProfileRepo: UserProfileRepository? = null,
    initialPrefs: Map<String, String> = emptyMap(),
    initialProfile: User_profile? = null,
) {

    // ── account (from user_profile) ───────────────────────────────────────
    // Defaults for a fresh install: every account field is empty.
    var fullname by mutableStateOf(initialProfile?.fullname ?: ""); private set
    var email by mutableStateOf(initialProfile?.email ?: ""); private set
    var avatarUrl by mutableStateOf(initialProfile?.avatar_url ?: ""); private set
    var bio by mutableStateOf(initialProfile?.bio ?: ""); private set

    /** The user name shown in the app. Read-through of `fullname` so any rename
     *  flows to all surfaces. A blank fullname falls back to a default name so
     *  an unset state never renders an empty greeting. */
    val userName: String get() = if (fullname.isBlank()) DEFAULT_USER_NAME else fullname

    // ── preferences (from user_profile) ───────────────────────────────────
    var themeMode by mutableStateOf(
        initialProfile?.theme_mode?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.Light
    ); private set
    /**
     * An unknown or null stored code falls back to French.
     */
    var language by mutableStateOf(
        initialProfile?.language?.let { code -> Language.entries.firstOrNull { it.code == code } }
            ?: Language.French
    ); private set

    // ── Finance defaults ──────────────────────────────────────────────────
    // Fresh-install defaults: "all" period, XOF currency; a saved profile
    // overrides them.
    var financeDefaultPeriod by mutableStateOf(initialProfile?.finance_default_period ?: DEFAULT_FIN_PERIOD); private set
    var financeDefaultCurrency by mutableStateOf(initialProfile?.finance_default_currency ?: DEFAULT_FIN_CURRENCY); private set

    // ── Pomodoro defaults ─────────────────────────────────────────────────
    // Global pomodoro settings (not per-item). Focus / short break /
    // long break: 25 / 5 / 15 min by default.
    var pomodoroFocusMin by mutableStateOf(initialProfile?.pomodoro_focus_min?.toInt() ?: DEFAULT_POMO_FOCUS); private set
    var pomodoroShortBreakMin by mutableStateOf(initialProfile?.pomodoro_short_break_min?.toInt() ?: DEFAULT_POMO_SHORT); private set
    var pomodoroLongBreakMin by mutableStateOf(initialProfile?.pomodoro_long_break_min?.toInt() ?: DEFAULT_POMO_LONG); private set

    // ── Notifications ─────────────────────────────────────────────────────
    // All notifications are on when there is no profile yet.
    var notifyHabits by mutableStateOf((initialProfile?.notify_habits ?: 1L) == 1L); private set
    var notifyDeadlines by mutableStateOf((initialProfile?.notify_deadlines ?: 1L) == 1L); private set
    var notifyPomodoroEnd by mutableStateOf((initialProfile?.notify_pomodoro_end ?: 1L) == 1L); private set
    var notifyBudgetAlerts by mutableStateOf((initialProfile?.notify_budget_alerts ?: 1L) == 1L); private set

    // ── soft prefs (from kv) ──────────────────────────────────────────────
    var hideBalance by mutableStateOf(initialPrefs[KEY_HIDE_BALANCE] == "true"); private set
    var biometricEnabled by mutableStateOf(initialPrefs[KEY_BIOMETRIC_ENABLED] == "true"); private set
    // Sync is opt-in — sync_enabled is false by default. sync_last_at is the
    // epoch-millis of the most recent successful sync.
    var syncEnabled by mutableStateOf(initialPrefs[KEY_SYNC_ENABLED] == "true"); private set
    /**
     * A missing or non-numeric value reads as 0.
     */
    var syncLastAt by mutableStateOf(initialPrefs[KEY_SYNC_LAST_AT]?.toLongOrNull() ?: 0L); private set
    // Supabase project credentials entered by the user.
    var supabaseUrl by mutableStateOf(initialPrefs[KEY_SUPABASE_URL] ?: ""); private set
    var supabaseAnonKey by mutableStateOf(initialPrefs[KEY_SUPABASE_ANON_KEY] ?: ""); private set
    // Backup auto is ON unless the stored value is explicitly "false".
    var backupAuto by mutableStateOf(initialPrefs[KEY_BACKUP_AUTO] != "false"); private set
    var backupFrequency by mutableStateOf(initialPrefs[KEY_BACKUP_FREQUENCY] ?: DEFAULT_BACKUP_FREQUENCY); private set

    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val writeLock = Mutex()
    /** Persisted pane bodies — `<name> → body`. Reactive so readers refresh
     *  when panes are created / edited / closed. Stored under keys `pane.<name>`. */
    private val panes = mutableStateMapOf<String, String>()

    /**
     * This block must stay below the panes declaration, because property initialisers and init
     * blocks run in source order.
     */
    init {
        // Seed the reactive panes map from the initial prefs so pane reads work
        // on first composition without an extra round-trip.
        for ((k, v) in initialPrefs) {
            // Only keys with the "pane." prefix are kept, and the prefix is stripped: "pane.notes"
            // becomes the entry "notes".
            if (k.startsWith("pane.")) panes[k.removePrefix("pane.")] = v
        }
    }

    // ── account writers ───────────────────────────────────────────────────

    /** Single push to user_profile — we send all fields together rather than diffing. */
    private fun pushProfile() {
        // An in-memory instance has no repository, so writers only change state here.
        val upr = userProfileRepo ?: return
        // The fields are read when this coroutine runs, not when it is launched, so each push
        // sends whatever values the state holds at that moment. Pushes run one at a time under
        // writeLock.
        scope.launch { writeLock.withLock {
            // Every field is sent on each call, so any single setter also re-sends all the others.
            upr.update(
                fullname = fullname,
                email = email,
                avatarUrl = avatarUrl,
                bio = bio,
                language = language.code,
                themeMode = themeMode.name,
                financeDefaultPeriod = financeDefaultPeriod,
                financeDefaultCurrency = financeDefaultCurrency,
                pomodoroFocusMin = pomodoroFocusMin.toLong(),
                pomodoroShortBreakMin = pomodoroShortBreakMin.toLong(),
                pomodoroLongBreakMin = pomodoroLongBreakMin.toLong(),
                notifyHabits = if (notifyHabits) 1L else 0L,
                notifyDeadlines = if (notifyDeadlines) 1L else 0L,
                notifyPomodoroEnd = if (notifyPomodoroEnd) 1L else 0L,
                notifyBudgetAlerts = if (notifyBudgetAlerts) 1L else 0L,
            )
        } }
    }

    /** Push a profile row back into the UI state, touching only the fields
     *  that changed. Unknown language / theme values are ignored. */
    fun adoptProfile(p: User_profile) {
        // Adopting a row only updates memory; it never calls pushProfile, so it does not write the
        // row back.
        if (fullname != p.fullname) fullname = p.fullname
        if (email != p.email) email = p.email
        if (avatarUrl != p.avatar_url) avatarUrl = p.avatar_url
        if (bio != p.bio) bio = p.bio
        // An unknown language code or theme name leaves the current value in place instead of
        // resetting it.
        Language.entries.firstOrNull { it.code == p.language }?.let { if (language != it) language = it }
        runCatching { ThemeMode.valueOf(p.theme_mode) }.getOrNull()?.let { if (themeMode != it) themeMode = it }
        if (financeDefaultPeriod != p.finance_default_period) financeDefaultPeriod = p.finance_default_period
        if (financeDefaultCurrency != p.finance_default_currency) financeDefaultCurrency = p.finance_default_currency
        // The comparison is done in Long. The assignment narrows with toInt, which wraps values
        // outside the Int range.
        if (pomodoroFocusMin.toLong() != p.pomodoro_focus_min) pomodoroFocusMin = p.pomodoro_focus_min.toInt()
        if (pomodoroShortBreakMin.toLong() != p.pomodoro_short_break_min) pomodoroShortBreakMin = p.pomodoro_short_break_min.toInt()
        if (pomodoroLongBreakMin.toLong() != p.pomodoro_long_break_min) pomodoroLongBreakMin = p.pomodoro_long_break_min.toInt()
        // Only 1 counts as on; 0, 2 or any other stored value turns the notification off.
        val nh = p.notify_habits == 1L
        if (notifyHabits != nh) notifyHabits = nh
        val nd = p.notify_deadlines == 1L
        if (notifyDeadlines != nd) notifyDeadlines = nd
        val np = p.notify_pomodoro_end == 1L
        if (notifyPomodoroEnd != np) notifyPomodoroEnd = np
        val nb = p.notify_budget_alerts == 1L
        if (notifyBudgetAlerts != nb) notifyBudgetAlerts = nb
    }

    /**
     * Input is trimmed, so "  Ana " is stored as "Ana". A blank result makes userName show the
     * default name.
     */
    fun applyFullname(name: String) { fullname = name.trim(); pushProfile() }
    /**
     * This is an alias: it writes fullname, which userName reads through.
     */
    fun applyUserName(name: String) = applyFullname(name)
    fun applyEmail(value: String) { email = value.trim(); pushProfile() }
    fun applyAvatarUrl(value: String) { avatarUrl = value.trim(); pushProfile() }
    fun applyBio(value: String) { bio = value.trim(); pushProfile() }
    /**
     * These writers store the value as given, with no trimming or range check.
     */
    fun applyThemeMode(mode: ThemeMode) { themeMode = mode; pushProfile() }
    fun applyLanguage(lang: Language) { language = lang; pushProfile() }
    fun applyFinanceDefaultPeriod(period: String) { financeDefaultPeriod = period; pushProfile() }
    fun applyFinanceDefaultCurrency(currency: String) { financeDefaultCurrency = currency; pushProfile() }
    fun applyPomodoroFocusMin(min: Int) { pomodoroFocusMin = min; pushProfile() }
    fun applyPomodoroShortBreakMin(min: Int) { pomodoroShortBreakMin = min; pushProfile() }
    fun applyPomodoroLongBreakMin(min: Int) { pomodoroLongBreakMin = min; pushProfile() }
    fun applyNotifyHabits(on: Boolean) { notifyHabits = on; pushProfile() }
    fun applyNotifyDeadlines(on: Boolean) { notifyDeadlines = on; pushProfile() }
    fun applyNotifyPomodoroEnd(on: Boolean) { notifyPomodoroEnd = on; pushProfile() }
    fun applyNotifyBudgetAlerts(on: Boolean) { notifyBudgetAlerts = on; pushProfile() }

    // ── pinned panes ──────────────────────────────────────────────────────

    fun pane(name: String): String? = panes[name]

    /** Persist a pane body (or clear it when [value] is null). Writes the in-
     *  memory snapshot map first so readers update on the next frame. */
    fun applyPane(name: String, value: String?) {
        // Memory is updated before the async write, so readers see the change even if persisting
        // fails.
        if (value == null) panes.remove(name) else panes[name] = value
        prefsRepo?.let { repo ->
            scope.launch {
                // A cleared pane is stored as an empty string, not removed. On the next start the
                // init loop seeds it back with an empty body, so pane(name) returns "" rather than
                // null after a restart.
                if (value == null) repo.set("pane.$name", "")
                else repo.set("pane.$name", value)
            }
        }
    }

    // ── soft prefs (kv) ───────────────────────────────────────────────────

    /** Writes a soft preference from its current value, one write at a time. */
    private fun storePref(key: String, value: () -> String) {
        val repo = prefsRepo ?: return
        scope.launch { writeLock.withLock { repo.set(key, value()) } }
    }

    fun applyHideBalance(hide: Boolean) {
        hideBalance = hide
        // Boolean.toString gives "true" or "false", which matches the == "true" check used on
        // load.
        storePref(KEY_HIDE_BALANCE) { hideBalance.toString() }
    }
    fun applyBiometricEnabled(on: Boolean) {
        biometricEnabled = on
        storePref(KEY_BIOMETRIC_ENABLED) { biometricEnabled.toString() }
    }
    fun applySyncEnabled(on: Boolean) {
        syncEnabled = on
        storePref(KEY_SYNC_ENABLED) { syncEnabled.toString() }
    }
    fun applySyncLastAt(epochMs: Long) {
        syncLastAt = epochMs
        // Stored as a decimal string and read back with toLongOrNull.
        storePref(KEY_SYNC_LAST_AT) { syncLastAt.toString() }
    }
    fun applySupabaseUrl(url: String) {
        supabaseUrl = url
        storePref(KEY_SUPABASE_URL) { supabaseUrl }
    }
    fun applySupabaseAnonKey(key: String) {
        supabaseAnonKey = key
        storePref(KEY_SUPABASE_ANON_KEY) { supabaseAnonKey }
    }
    fun applyBackupAuto(on: Boolean) {
        backupAuto = on
        // Writing "false" is the only way to turn backup off on the next load. Any other stored
        // value reads as on.
        storePref(KEY_BACKUP_AUTO) { backupAuto.toString() }
    }
    fun applyBackupFrequency(freq: String) {
        backupFrequency = freq
        storePref(KEY_BACKUP_FREQUENCY) { backupFrequency }
    }
}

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
