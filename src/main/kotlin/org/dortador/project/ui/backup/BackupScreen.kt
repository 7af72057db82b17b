/*
 * Renders the backup center: `BackupScreen` gathers live sync, history, settings and database
 * stats into one `BackupData` through `rememberBackupData`, wraps the optional exporters in
 * `BackupExports`, and hands both to a phone or wide layout chosen by window class. The wide
 * layout keeps its own tab, banner-dismiss and feedback state and swaps one pane at a time beside
 * a nav rail and sidebar. The compact layout stacks cards in one scrolling column above a bottom
 * nav. Both layouts put export results into a local feedback string, which `ExportFeedbackToast`
 * shows and clears after four seconds.
 */
package org.dortador.project.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.TeddDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.dortador.project.db.nowMillis
import org.dortador.project.server.LocalServerSession
import org.dortador.project.sync.SyncStatus
import org.dortador.project.sync.SyncTrigger
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddScreenHeader
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.LocalSupabaseConnector
import org.dortador.project.ui.settings.LocalSyncBindings
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SupabaseConnector
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Backup center — sync monitoring, exports and the Supabase connection.
 * Shows the compact layout on phones and the expanded layout otherwise.
 */
@Composable
fun BackupScreen(
    onNavigate: (Section) -> Unit = {},
    /** Optional exporters; each returns a feedback message. */
    onExportJson: ((fileName: String) -> String?)? = null,
    onExportSql: ((fileName: String) -> String?)? = null,
    db: TeddDatabase? = null,
    modifier: Modifier = Modifier,
    initialTab: String? = "overview",
) {
    // Rebuilt on every recomposition of this screen; the heavier derived values inside it are
    // cached with their own `remember` keys.
    val data = rememberBackupData(db)
    // Keyed on both lambdas, so a caller that passes a new lambda instance on each recomposition
    // causes `BackupExports` to be rebuilt each time.
    val exports = remember(onExportJson, onExportSql) { BackupExports(onExportJson, onExportSql) }

    // Only `Compact` gets the phone layout; every other window class takes the expanded one, and
    // `initialTab` reaches only that branch.
    WithWindowClass(modifier) { wc ->
        if (wc == WindowClass.Compact) {
            BackupCompactLayout(data, exports, onNavigate)
        } else {
            BackupExpandedLayout(data, exports, onNavigate, initialTab)
        }
    }
}

/** Collects the live data the Backup screen shows. */
@Composable
private fun rememberBackupData(db: TeddDatabase?): BackupData {
    // `appSettings` is used without a null check, while the other three locals may be null and
    // each use below guards for it.
    val appSettings = LocalAppSettings.current
    val bindings = LocalSyncBindings.current
    val connector = LocalSupabaseConnector.current
    val server = LocalServerSession.current
    // False both when no server session is provided and when one exists but is not connected.
    val serverConnected = server?.connected == true

    // Without bindings, a remembered flow holding a fixed idle state stands in, and nothing here
    // ever updates it; once bindings appear, their own state flow is collected instead.
    val syncStateFlow = bindings?.state ?: remember { MutableStateFlow(SyncUiState(false, SyncStatus.Idle, null, 0, null)) }
    val syncState by syncStateFlow.collectAsState()

    // Real history only: each SyncRun → one BackupEntry. Empty when no run exists.
    val history = remember(syncState.history, serverConnected) {
        // Keyed on `serverConnected` as well as the history, because every entry's destination
        // depends on it.
        syncState.history.map { run ->
            BackupEntry(
                id = run.id,
                date = epochToIsoMinutes(run.startedAt),
                trigger = when (run.trigger) {
                    // This `when` is an expression and must stay exhaustive, so any new
                    // `SyncTrigger` value needs a mapping here.
                    SyncTrigger.Manual -> BackupTrigger.Manual
                    // Both automatic and boot catch-up runs are shown as the same cloud-auto
                    // trigger.
                    SyncTrigger.Auto, SyncTrigger.BootCatchup -> BackupTrigger.AutoCloud
                },
                format = BackupFormat.Json,
                tables = run.pushedCount,
                status = if (run.success) BackupStatus.Success
                         else if (run.pushedCount > 0) BackupStatus.Partial
                         else BackupStatus.Failed,
                destination = if (serverConnected) BackupDestination.Server else BackupDestination.Supabase,
                duration = (run.durationMs / 1000.0),
                sizeKb = 0,
                note = run.errorMessage,
            )
        }
    }

    // True only when sync bindings are provided; it does not mean sync is switched on, which is
    // why other places also check `syncState.enabled`.
    val cloudAvailable = bindings != null
    val lastSyncAt = syncState.lastSyncAt
    // Gap computed from the last sync time and whether cloud sync is available.
    val gap = remember(lastSyncAt, cloudAvailable) {
        // `nowMillis()` is read only when a key changes, so the gap does not grow while the screen
        // stays open with no new sync.
        computeRealGap(cloudAvailable, syncState.lastSyncAt, nowMillis())
    }
    val monthCount = remember(syncState.history) {
        // Recounted only when the history list changes, so a month boundary passing with the
        // screen open does not reset the count.
        successesThisMonth(syncState.history, nowMillis())
    }
    val hoursSince = remember(lastSyncAt) {
        // For example, a sync 5,400,000 ms ago gives 1.5 hours; with no sync at all the value is
        // positive infinity.
        if (lastSyncAt != null) {
            (nowMillis() - lastSyncAt) / 3_600_000.0
        } else {
            Double.POSITIVE_INFINITY
        }
    }

    // Per-domain stats, recomputed when the pending queue or the last sync time changes.
    val domainStats = remember(db, syncState.pendingChanges, syncState.lastSyncAt) {
        // `pendingChanges` and `lastSyncAt` are not passed in; they act as refresh triggers, and
        // the stats are computed synchronously during composition.
        if (db != null) computeDomainStats(db) else emptyList()
    }

    // Rebuilt from `appSettings` on every recomposition, so it always reflects the stored values.
    val settings = BackupSettings(autoBackup = appSettings.backupAuto, frequency = BackupFrequency.fromKey(appSettings.backupFrequency))
    // Each field is written only when it differs from the stored value, so setting the frequency
    // alone does not rewrite the auto flag.
    val applySettings: (BackupSettings) -> Unit = remember(appSettings) {
        { next ->
            if (next.autoBackup != appSettings.backupAuto) appSettings.applyBackupAuto(next.autoBackup)
            if (next.frequency.key != appSettings.backupFrequency) appSettings.applyBackupFrequency(next.frequency.key)
        }
    }

    // Arguments are positional, so their order must match the `BackupData` constructor.
    return BackupData(bindings, connector, syncState, history, gap, monthCount, hoursSince, domainStats, settings, applySettings)
}

// ---------------------------------------------------------------- expanded

@Composable
private fun BackupExpandedLayout(
    data: BackupData,
    exports: BackupExports,
    onNavigate: (Section) -> Unit,
    initialTab: String?,
) {
    val drawer = rememberSettingsDrawer()
    // A null or unknown key falls back to `Overview`; the choice is remembered, so later changes
    // to `initialTab` are ignored.
    var tab by remember { mutableStateOf(BackupTab.entries.firstOrNull { it.key == initialTab } ?: BackupTab.Overview) }
    // Held only in memory: once dismissed, the banner stays hidden for this composition, even for
    // later errors.
    var bannerDismissed by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }

    // The rail's settings action opens the drawer that this host owns.
    SettingsDrawerHost(drawer, onNavigate) {
        Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
            Row(Modifier.fillMaxSize()) {
                TeddNavRail(Section.Backup, onNavigate, drawer::open)
                // The sidebar counts as cloud-connected only when bindings exist and sync is
                // enabled.
                BackupSidebar(
                    tab = tab,
                    onTabChange = { tab = it },
                    historyCount = data.history.size,
                    cloudConnected = data.cloudAvailable && data.syncState.enabled,
                    projectUrl = data.bindings?.projectUrl,
                    syncEnabled = data.syncState.enabled,
                    onToggleSync = { data.bindings?.onToggle(it) },
                    syncAvailable = data.cloudAvailable,
                    pendingChanges = data.syncState.pendingChanges,
                    syncing = data.syncing,
                )

                // `weight(1f)` gives this column the width left over after the rail and the
                // sidebar.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The banner respects the user's dismiss; a sync error takes
                    // precedence over the computed gap.
                    val state = data.syncState
                    val computedGap = data.gap
                    // Branches are checked in order: dismissal hides everything, then an error
                    // message turns into a Danger banner, then any non-Ok computed gap is shown.
                    val visibleGap: BackupGap? = when {
                        bannerDismissed -> null
                        state.errorMessage != null -> BackupGap(BackupGapLevel.Danger, message = "La dernière synchronisation a échoué : ${state.errorMessage}")
                        computedGap.level != BackupGapLevel.Ok -> computedGap
                        else -> null
                    }
                    if (visibleGap != null) {
                        Box(Modifier.padding(start = TeddSpace.s8, top = TeddSpace.s4, end = TeddSpace.s8)) {
                            // Both banner actions go through `runCloudSync`, the same entry point
                            // used by the overview and export panes.
                            GapBanner(visibleGap, onDismiss = { bannerDismissed = true }, onRunNow = { data.runCloudSync() })
                        }
                    }
                    // The pane takes the height left under the banner, or the full height when no
                    // banner is shown.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Exhaustive over `BackupTab`, so a new tab needs a branch here.
                        when (tab) {
                            BackupTab.Overview -> OverviewTab(
                                history = data.history,
                                lastOk = data.lastOk,
                                monthCount = data.monthCount,
                                hoursSince = data.hoursSince,
                                totalKb = data.totalKb,
                                modules = data.modules,
                                settings = data.settings,
                                cloudAvailable = data.cloudAvailable,
                                cloudEnabled = data.syncState.enabled,
                                lastSyncAt = data.syncState.lastSyncAt,
                                onSettingsChange = data.applySettings,
                                onRunBackup = { data.runCloudSync() },
                            )
                            BackupTab.Supabase -> SupabasePane(connector = data.connector)
                            BackupTab.History -> HistoryTab(data.history)
                            BackupTab.Tables -> {
                                // This dashboard does not scroll by itself, so the scroll and tab
                                // padding are supplied here.
                                SyncTablesDashboard(
                                    state = data.syncState,
                                    syncEnabled = data.cloudAvailable && data.syncState.enabled,
                                    onCheckRemote = { data.bindings?.onCheckRemote() },
                                    onSyncNow = data::runCloudSync,
                                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).then(TabPadding),
                                )
                            }
                            // When the exporter returns null, feedback becomes null and no toast
                            // is shown.
                            BackupTab.Export -> ExportTab(
                                modules = data.modules,
                                totalKb = data.totalKb,
                                cloudAvailable = data.cloudAvailable && data.syncState.enabled,
                                onSyncCloud = data::runCloudSync,
                                onDownload = { format -> feedback = exports.run(format) },
                            )
                            BackupTab.Modules -> ModulesTab(data.modules)
                        }
                    }
                }
            }
            // Drawn after the `Row` inside the `Box`, so it sits above the tab content.
            ExportFeedbackToast(message = feedback, onExpire = { feedback = null }, bottomPadding = 28.dp)
        }
    }
}

/** The Supabase tab: the reusable connect form, spaced like every other tab. */
@Composable
private fun SupabasePane(connector: SupabaseConnector?) {
    // Whether the project is connected — the header copy changes with it.
    val connected = connector?.isConnected == true
    // Uses the same scroll and `TabPadding` as the other tabs so the form lines up with them.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).then(TabPadding), verticalArrangement = Arrangement.spacedBy(TeddSpace.s6)) {
        TeddScreenHeader(
            title = "Supabase",
            subtitle = if (connected)
                "Ton projet est relié. Tu peux changer d'identifiants ou te déconnecter."
            else
                "Relie ton projet pour synchroniser l'ordinateur et le téléphone. Rien d'obligatoire : tout fonctionne en local, et l'onglet Exporter sort la base à tout moment.",
        )
        // With no connector, an empty state replaces the form while the header copy still shows.
        if (connector != null) {
            SupabaseConnectForm(connector = connector, modifier = Modifier.widthIn(max = 560.dp))
        } else {
            TeddEmptyState(
                title = "Connexion indisponible ici",
                message = "Cette plateforme ne sait pas se relier à Supabase.",
                icon = "lock",
            )
        }
    }
}

// ---------------------------------------------------------------- compact

@Composable
private fun BackupCompactLayout(
    data: BackupData,
    exports: BackupExports,
    onNavigate: (Section) -> Unit,
) {
    val appSettings = LocalAppSettings.current
    var feedback by remember { mutableStateOf<String?>(null) }
    // Headline derived from the sync state in one place.
    val state = data.syncState
    // The first matching branch wins: syncing beats unhealthy tables, and every branch except
    // syncing needs `cloudAvailable`, so without bindings the title reads as up to date.
    val heroTitle = when {
        data.syncing -> "Synchronisation…"
        data.cloudAvailable && state.tables.any { !it.healthy } -> "Des écarts avec le serveur"
        // Only the `Warning` level is matched here; a `Danger` gap falls through to the later
        // branches.
        data.cloudAvailable && data.gap.level == BackupGapLevel.Warning -> "Sync en retard"
        data.cloudAvailable && data.lastOk == null -> "Prêt à synchroniser"
        else -> "Tes données sont à jour"
    }

    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            PhoneBackupHeader(title = heroTitle)
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any level other than `Ok` shows the card, `Danger` included, but only when cloud
                // bindings exist.
                if (data.cloudAvailable && data.gap.level != BackupGapLevel.Ok) {
                    GapAlertCard(data.gap)
                }
                // On phones, sync-now calls the bindings directly instead of going through
                // `runCloudSync` as the expanded layout does.
                StatusHeroCard(
                    lastOk = data.lastOk,
                    monthCount = data.monthCount,
                    totalKb = data.totalKb,
                    totalRows = data.totalRows,
                    cloudEnabled = data.cloudAvailable && state.enabled,
                    localOnly = !data.cloudAvailable,
                    pendingQueue = state.pendingChanges,
                    isSyncing = data.syncing,
                    onSyncNow = { data.bindings?.onSyncNow() },
                )
                // Per-table sync state, as on desktop.
                if (data.cloudAvailable) {
                    SyncTablesDashboard(
                        state = state,
                        syncEnabled = state.enabled,
                        onCheckRemote = { data.bindings?.onCheckRemote() },
                        onSyncNow = { data.bindings?.onSyncNow() },
                        forCompactLayout = true,
                    )
                }
                // Each button stores the exporter's return value as feedback, so a null result
                // shows no toast.
                ExportGrid(
                    onJson = { feedback = exports.run(BackupFormat.Json) },
                    onSql = { feedback = exports.run(BackupFormat.Sql) },
                    jsonAvailable = exports.jsonAvailable,
                    sqlAvailable = exports.sqlAvailable,
                )
                // Writes the auto flag straight to the app settings, bypassing `applySettings`.
                AutoSyncToggleCard(enabled = appSettings.backupAuto, onToggle = appSettings::applyBackupAuto)
                // With no connector, neither the connection card nor the connect form is shown.
                data.connector?.let { conn ->
                    if (data.cloudAvailable) ConnectionCompactCard(conn)
                    else {
                        // No cloud sync yet: explain once, then show the connect form.
                        CloudOptionalHint()
                        SupabaseConnectForm(connector = conn)
                    }
                }
                HistorySection(data.history, data.cloudAvailable)
            }
            // Placed outside the scrolling column so it stays fixed at the bottom.
            TeddBottomNav(Section.Backup, onNavigate, modifier = Modifier.navigationBarsPadding())
        }

        // The 96 dp bottom padding lifts the toast above the bottom nav; the expanded layout uses
        // 28 dp.
        ExportFeedbackToast(
            message = feedback,
            onExpire = { feedback = null },
            bottomPadding = 96.dp,
        )
    }
}

/** Export feedback toast — shared between the desktop and phone variants. */
@Composable
private fun BoxScope.ExportFeedbackToast(
    message: String?,
    onExpire: () -> Unit,
    bottomPadding: Dp,
) {
    // Keyed on the message, so a different message cancels the running timer and starts a new
    // four-second delay; setting the same string again does not change the state and does not
    // restart the timer.
    LaunchedEffect(message) {
        if (message != null) {
            delay(4_000)
            onExpire()
        }
    }
    // A null message draws nothing, and the effect above does nothing for it either.
    if (message != null) {
        Box(
            Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = bottomPadding)
                .clip(RoundedCornerShape(TeddTokens.rSm)).background(TeddTokens.ink, RoundedCornerShape(TeddTokens.rSm))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Light text on the ink background, which reverses the screen's usual colors.
            Text(message, color = TeddTokens.bg, style = TeddType.caption)
        }
    }
}
