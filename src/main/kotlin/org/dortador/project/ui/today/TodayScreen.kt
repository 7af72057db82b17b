/*
 * Builds the "Today" screen from a model made from the repositories, and starts the local engine
 * session once for each session instance. Both layouts read the same inputs: the model, the
 * engine's recommendation, reactions and snapshot flows, the deadline lists derived from them, and
 * the backup gap derived from the last sync. Each layout substitutes an empty local flow when no
 * engine session or shared sync is provided, so collectAsState always has a source. The compact
 * layout opens Settings in a full-screen Dialog held in local state. The wide layout opens them
 * through the drawer host.
 */
package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.flow.MutableStateFlow

import org.dortador.project.core.CoreReaction
import org.dortador.project.core.CoreRecommendation
import org.dortador.project.core.CoreSnapshot
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.core.currentTimeOfDay
import org.dortador.project.db.TODAY_ISO
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.sync.SyncStatus
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.backup.BackupGap
import org.dortador.project.ui.backup.BackupGapLevel
import org.dortador.project.ui.backup.computeRealGap
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.LocalSyncBindings
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer

/**
 * Écran "Aujourd'hui".
 *
 * Compact : header fixe, colonne défilante (recommandation, 3 chiffres clés, échéances,
 * réactions du moteur, tâches, carte Argent sur le compte **courant**, tendance) et barre de
 * nav fixe ; les Réglages s'ouvrent en plein écran.
 *
 * Grand écran : mini-nav latérale (rail) + bento (`TodayBento`), dans le tiroir Réglages.
 */
@Composable
fun TodayScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The model is created above the window-class switch, so either layout receives the same
    // object from this one call.
    val model = rememberTodayModel(repos)
    val core = LocalCoreSession.current
    // Démarre la session du moteur local (moment du jour + charge de focus du jour).
    LaunchedEffect(core) {
        // The effect is keyed only on core, so it runs again when the session instance changes,
        // not when focus minutes change. The load is an integer division: 74 minutes gives 74 / 25
        // = 2. With no session, the safe call does nothing.
        core?.start(currentTimeOfDay(nowMillis()), "moderate", model.focusMinutesToday / 25, true)
    }
    // Each layout owns its own remembered state. For example, the compact layout's showSettings
    // flag is lost when the window class changes.
    WithWindowClass(modifier) { wc ->
        when (wc) {
            // Seules les largeurs compactes prennent la mise en page mobile ; les autres
            // prennent la mise en page bento.
            WindowClass.Compact -> TodayCompactLayout(model, onNavigate)
            else -> TodayExpandedLayout(model, onNavigate)
        }
    }
}

/**
 * Écart de sauvegarde réel, calculé d'après la dernière synchro ; sans Sync partagée, repli
 * sur un état de synchro vide.
 */
@Composable
private fun rememberBackupGap(): BackupGap {
    // A null value means no shared sync. The elvis branch then remembers a local idle flow whose
    // lastSyncAt is null, and that null feeds computeRealGap.
    val syncBindings = LocalSyncBindings.current
    val syncState by (syncBindings?.state ?: remember {
        MutableStateFlow(SyncUiState(false, SyncStatus.Idle, null, 0, null))
    }).collectAsState()
    // nowMillis() is read only when the keys change, so the gap is not refreshed while time
    // passes. It changes on a new sync time or a different bindings object.
    return remember(syncBindings, syncState.lastSyncAt) {
        // cloudAvailable is true exactly when shared sync bindings exist.
        computeRealGap(cloudAvailable = syncBindings != null, lastSyncAt = syncState.lastSyncAt, now = nowMillis())
    }
}

@Composable
private fun TodayExpandedLayout(model: TodayModel, onNavigate: (Section) -> Unit) {
    val settings = LocalAppSettings.current
    val core = LocalCoreSession.current
    // With no session, these remembered flows stay at null or an empty list. The bento then gets a
    // null label and no reactions.
    val coreReco by (core?.recommendation ?: remember { MutableStateFlow<CoreRecommendation?>(null) }).collectAsState()
    val coreReactions by (core?.reactions ?: remember { MutableStateFlow<List<CoreReaction>>(emptyList()) }).collectAsState()
    val coreSnapshot by (core?.snapshot ?: remember { MutableStateFlow<CoreSnapshot?>(null) }).collectAsState()
    // Deadline reminders are recomputed only when the skills or the engine snapshot change. Loan
    // reminders below follow loans and loan payments in the same way.
    val deadlines = remember(model.skills, coreSnapshot) { deadlineReminders(model.skills, coreSnapshot, TODAY_ISO) }
    val loanDeadlines = remember(model.loans, model.loanPayments) { loanReminders(model.loans, model.loanPayments, TODAY_ISO) }
    val backupGap = rememberBackupGap()
    // Le tiroir Réglages est ouvert depuis l'action Réglages du rail.
    val settingsDrawer = rememberSettingsDrawer()
    val railPx = 36.dp
    // The whole rail-plus-content row is the drawer host's content, so the drawer state created
    // above controls the Settings panel over it.
    SettingsDrawerHost(
        state = settingsDrawer,
        onNavigate = onNavigate,
    ) {
        // The rail takes its own width first. The column below uses weight(1f) to fill the
        // remaining width.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxSize().background(TeddTokens.bg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Mini-nav latérale (rail), branchée sur la nav typée partagée.
            TeddNavRail(
                Section.Today,
                onNavigate,
                todayExpandedDrawerOpen(settingsDrawer),
            )

            // The column scrolls as a whole. The gap strip and the bento share the S8 side padding
            // and S6 spacing.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(start = TeddSpace.S8, top = TeddSpace.S8, end = TeddSpace.S8, bottom = TeddSpace.S12),
                verticalArrangement = Arrangement.spacedBy(TeddSpace.S6),
            ) {
                // Bandeau de fraîcheur de la sauvegarde, absent quand l'écart est Ok.
                if (backupGap.level != BackupGapLevel.Ok) {
                    // horizontalPadding is 0 here because the enclosing column already applies S8
                    // on both sides.
                    org.dortador.project.ui.today.GapStrip(
                        level = backupGap.level,
                        message = backupGap.message,
                        horizontalPadding = 0.dp,
                        onOpenBackup = { onNavigate(Section.Backup) },
                    )
                }
                // Dismissing a reaction goes to the engine session. With no session, the callback
                // has no effect, and the reaction list stays the empty fallback.
                TodayBento(
                    model = model,
                    coreLabel = coreReco?.label,
                    reactions = coreReactions,
                    onDismissReaction = { r -> core?.dismiss(r) },
                    onNavigate = onNavigate,
                    deadlines = deadlines,
                    loanDeadlines = loanDeadlines,
                )
            }
        }
    }
    // The snackbar host receives the model's snackbar state after the drawer host in composition
    // order.
    TeddSnackbarHost(model.snackbar)
}

@Composable
private fun TodayCompactLayout(model: TodayModel, onNavigate: (Section) -> Unit) {
    val settings = LocalAppSettings.current
    val core = LocalCoreSession.current
    val coreReco by (core?.recommendation ?: remember { MutableStateFlow<CoreRecommendation?>(null) }).collectAsState()
    val coreReactions by (core?.reactions ?: remember { MutableStateFlow<List<CoreReaction>>(emptyList()) }).collectAsState()
    val coreSnapshot by (core?.snapshot ?: remember { MutableStateFlow<CoreSnapshot?>(null) }).collectAsState()

    // Échéances cross-modules (compétences et prêts).
    val deadlines = remember(model.skills, coreSnapshot) { deadlineReminders(model.skills, coreSnapshot, TODAY_ISO) }
    val loanDeadlines = remember(model.loans, model.loanPayments) { loanReminders(model.loans, model.loanPayments, TODAY_ISO) }

    val backupGap = rememberBackupGap()
    // Local to this layout: true shows the Settings Dialog below. The header sets it, and the
    // dialog's back and dismiss callbacks clear it.
    var showSettings by remember { mutableStateOf(false) }
    // Shared side padding, passed to the quick-capture block and the gap strip because they sit
    // outside the padded columns. This keeps every card aligned on 16 dp.
    val h = 16.dp

    // A Box is used so that the Settings Dialog and the snackbar host are composed on top of the
    // column.
    Box(modifier = Modifier.fillMaxSize().background(TeddTokens.bg), contentAlignment = Alignment.TopStart) {
        // The header and bottom nav stay fixed. The middle column takes weight(1f) of the height,
        // so only that part scrolls.
        Column(modifier = Modifier.fillMaxSize()) {
            // Header fixe, hors du scroll.
            TodayCompactHeader(
                onOpenSettings = { showSettings = true },
                onQuickCapture = { model.quickOpen = !model.quickOpen },
            )
            // Unique scroller de l'écran.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Shown when the header's quick-capture action flips model.quickOpen. A second tap
                // hides it.
                if (model.quickOpen) TodayQuickCapture(model, horizontalPadding = h)
                Column(modifier = Modifier.padding(horizontal = h), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Both the start action and the alternate action lead to the Focus section.
                    // Only the engine label and the model's recommendation differ between
                    // sessions.
                    TodayRecommendation(
                        reco = model.recommendation,
                        onStart = { onNavigate(Section.Focus) },
                        onAlternate = { onNavigate(Section.Focus) },
                        coreLabel = coreReco?.label,
                    )
                    TodayThreeNumbers(
                        focusMinutes = model.focusMinutesToday,
                        crossings = model.crossingsToday,
                        rationalRate = model.rationalRateMonth,
                        cardsDue = model.cardsDue,
                        onReview = { onNavigate(Section.Focus) },
                    )
                    TodayDeadlinesCard(
                        reminders = deadlines,
                        onOpen = { onNavigate(Section.Skills) },
                        loans = loanDeadlines,
                        onOpenFinance = { onNavigate(Section.Finance) },
                    )
                    // The feed and its spacer are composed only when there is at least one
                    // reaction. The spacer adds 18 dp on top of the 14 dp arrangement spacing.
                    if (coreReactions.isNotEmpty()) {
                        Spacer(Modifier.height(18.dp))
                        TodayReactionFeed(
                            reactions = coreReactions,
                            onDismiss = { r -> core?.dismiss(r) },
                        )
                    }
                }
                // Bandeau de fraîcheur de la sauvegarde, absent quand l'écart est Ok.
                if (backupGap.level != BackupGapLevel.Ok) {
                    // Placed between the two padded columns, so it passes h itself. It is hidden
                    // when the level is Ok.
                    org.dortador.project.ui.today.GapStrip(
                        level = backupGap.level,
                        message = backupGap.message,
                        horizontalPadding = h,
                        onOpenBackup = { onNavigate(Section.Backup) },
                    )
                }
                Column(modifier = Modifier.padding(horizontal = h), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Toggling a task goes straight to the model. "See all" opens the Focus
                    // section.
                    TasksCard(tasks = model.pool, onToggle = model::toggleTask, onOpenPool = { onNavigate(Section.Focus) })
                    // Carte Argent sur le compte courant, masquage du solde persisté.
                    TodayMoneyCard(
                        model = model,
                        hideBalance = settings.hideBalance,
                        onToggleHide = { settings.applyHideBalance(!settings.hideBalance) },
                        onOpenFinance = { onNavigate(Section.Finance) },
                    )
                    SectionLabel("Tendance")
                    InsightsRow(focusMin7 = model.focusMin7, weekLabels = model.weekLabels)
                    Spacer(Modifier.height(12.dp))
                }
            }
            // Barre de nav fixe en dernier, jamais scrollée.
            TeddBottomNav(
                Section.Today,
                onNavigate,
                modifier = Modifier.navigationBarsPadding(),
            )
        }
        // Réglages en plein écran dans un Dialog.
        if (showSettings) {
            // Outside clicks do not close the dialog. Only the dismiss request (for example,
            // system back) or the screen's own callbacks clear showSettings.
            // usePlatformDefaultWidth = false lets fillMaxSize use the full window width.
            Dialog(
                onDismissRequest = { showSettings = false },
                properties = DialogProperties(
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                ),
            ) {
                // The backup action first closes the dialog and then navigates, so Settings is not
                // left open over the Backup section.
                SettingsScreen(
                    onBack = { showSettings = false },
                    modifier = Modifier.fillMaxSize(),
                    onBackup = {
                        showSettings = false
                        onNavigate(Section.Backup)
                    },
                )
            }
        }
        // It is the Box's last child, so it is drawn above the scrolling column and the bottom
        // nav.
        TeddSnackbarHost(model.snackbar)
    }
}

// ── Helpers Today ──────────────────────────────────────────────────────────

@Composable
private fun SectionLabel(text: String) {
    // The label is always shown uppercased, whatever case the caller passes, for example
    // "Tendance" becomes "TENDANCE".
    Text(
        text.uppercase(),
        color = TeddTokens.inkMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.7.sp,
    )
}

/**
 * Branchement de la carte Argent — délègue à [MoneyCard] avec le compte courant (repli
 * "Compte courant", solde 0), les revenus/dépenses du mois, le solde sur 30 j et le masquage.
 */
@Composable
private fun TodayMoneyCard(
    model: TodayModel,
    hideBalance: Boolean,
    onToggleHide: () -> Unit,
    onOpenFinance: () -> Unit,
) {
    // The current account may be null. The card then shows the default name, a 0 balance and the
    // fixed default color.
    val account = model.courant
    // The first component of the month's stats is taken as income and the second as expense.
    val (income, expense) = model.monthStats
    org.dortador.project.ui.today.MoneyCard(
        courantName = account?.name ?: "Compte courant",
        courantBalance = account?.balance ?: 0L,
        courantColorHex = account?.color ?: "#6366F1",
        income = income,
        expense = expense,
        balance30 = model.balance30,
        hideBalance = hideBalance,
        onToggleHide = onToggleHide,
        onOpenFinance = onOpenFinance,
    )
}
