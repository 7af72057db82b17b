/*
 * Builds the desktop application. It installs the platform pickers and exporters, then opens and
 * prepares the local database through blocking repository calls. It opens the core session and
 * relays leaf writes to it. Inside the window it connects settings and sync, and shows either the
 * login screen or the shell with the selected section. Navigation state lives in two remembered
 * values, the current section and the palette flag. Keyboard shortcuts, the shell and every screen
 * write to these values.
 */
package org.dortador.project

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.dortador.project.backup.exportDatabaseToJson
import org.dortador.project.backup.exportDatabaseToSql
import org.dortador.project.core.CoreSession
import org.dortador.project.core.LocalCoreSession
import org.dortador.project.core.openTeddCore
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.db.TaskHooks
import org.dortador.project.db.createRepositories
import org.dortador.project.db.teddHomeDir
import org.dortador.project.server.LocalServerSession
import org.dortador.project.sync.rememberTeddSync
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.TeddTheme
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.LocalScreenModels
import org.dortador.project.ui.rememberScreenModels
import org.dortador.project.ui.admin.AdminScreen
import org.dortador.project.ui.backup.BackupScreen
import org.dortador.project.ui.card.CardScreen
import org.dortador.project.ui.finance.FinanceScreen
import org.dortador.project.ui.focus.FocusScreen
import org.dortador.project.ui.habits.HabitsScreen
import org.dortador.project.ui.login.LoginScreen
import org.dortador.project.ui.mindmap.MindMapScreen
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.notes.NotesScreen
import org.dortador.project.ui.objectives.ObjectivesScreen
import org.dortador.project.ui.portfolio.PortfolioScreen
import org.dortador.project.ui.projects.ProjectsScreen
import org.dortador.project.ui.relations.RelationsScreen
import org.dortador.project.ui.settings.LocalSupabaseConnector
import org.dortador.project.ui.settings.LocalSyncBindings
import org.dortador.project.ui.skills.SkillsScreen
import org.dortador.project.ui.today.TodayScreen
import org.dortador.project.ui.vault.VaultScreen
import org.dortador.project.ui.wall.WallScreen

/**
 * Holds the root content lambda, which the desktop entry point passes to the application.
 */
internal object DesktopApp {
    //#region Composables
    /**
     * Contenu de l'application desktop : dépôts, session du noyau, fenêtre principale et synchronisation.
     */
    internal val content: @Composable ApplicationScope.() -> Unit = {
        installParcoursPicker()
        installNoteImportPicker()
        installPortfolioExporters()
        installCardImageSaver()
        installImagePicker()
        installFilePicker()
        val repos = createRepositories(DatabaseDriverFactory())
        val initialPrefs = runBlocking { repos.loadInitialPrefs() }
        runBlocking { repos.prepareDatabase() }
        val initialProfile = runBlocking { repos.loadInitialProfile() }
        runBlocking { repos.runMigrations() }
        runBlocking { repos.seedDefaults() }
        val coreDir = File(teddHomeDir(), "core").absolutePath
        val coreScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val coreSession = CoreSession(openTeddCore(coreDir, "desktop"), coreScope, "desktop")
        println(if (coreSession.available) "[noyau] ouvert dans $coreDir" else "[noyau] absent, mode local")
        // Les écritures de feuilles sont relayées au noyau.
        TaskHooks.leafChanged = { table, rowId, rowJson -> coreSession.recordDelta(table, rowId, rowJson) }
        val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val section = remember { mutableStateOf(Section.Wall) }
        val paletteOpen = remember { mutableStateOf(false) }
        Window(
            onCloseRequest = ::exitApplication,
            title = "dortaDor",
            state = rememberWindowState(width = 1320.dp, height = 840.dp),
            onPreviewKeyEvent = { event ->
                // ⌘/Ctrl+K ouvre ou ferme la palette.
                if (event.type == KeyEventType.KeyDown && event.key == Key.K &&
                    (event.isCtrlPressed || event.isMetaPressed)
                ) {
                    // A preview handler runs before the focused content. Returning true consumes
                    // the event, so a focused text field does not also receive the K.
                    paletteOpen.value = !paletteOpen.value
                    true
                } else {
                    // Ctrl/⌘+1..8 switch sections; any other key is not consumed and reaches the
                    // focused content as usual.
                    GlobalShortcutHandler(paletteOpen, section)(event)
                }
            },
        ) {
            // This size is in AWT pixels on the underlying Swing window. It is applied on each
            // composition of the window body.
            window.minimumSize = Dimension(960, 640)
            // AppSettings starts from the preferences and profile loaded synchronously above. The
            // first frame therefore already has the stored theme.
            val appSettings = remember {
                AppSettings(repos.preferences, repos.userProfile, initialPrefs, initialProfile)
            }
            // This effect starts once when the window enters composition and is cancelled when it
            // leaves. Each profile the repository emits is handed to AppSettings through the
            // collector.
            LaunchedEffect(Unit) { repos.userProfile.observe().collect(UserProfileCollector(appSettings)) }
            // The device name includes the JVM os.name property, so it reads "Ordinateur (Linux)"
            // on Linux. Environment variables are read lazily through the env lambda. Sync work
            // runs on syncScope, which is separate from the core scope.
            val sync = rememberTeddSync(
                repos = repos,
                appSettings = appSettings,
                syncScope = syncScope,
                deviceName = "Ordinateur (${System.getProperty("os.name")})",
                platform = "desktop",
                env = { System.getenv(it) },
                coreSession = coreSession,
            )
            // Screens read these values through composition locals instead of parameters. Any
            // screen that needs the sync session, the core session or settings must sit below this
            // provider.
            CompositionLocalProvider(
                LocalServerSession provides sync.session,
                LocalScreenModels provides rememberScreenModels(),
                LocalAppSettings provides appSettings,
                LocalSyncBindings provides sync.bindings,
                LocalSupabaseConnector provides sync.supabaseConnector,
                LocalCoreSession provides coreSession,
            ) {
                // The theme wraps both the login screen and the shell. A change to themeMode in
                // AppSettings restyles whichever one is shown.
                TeddTheme(appSettings.themeMode) {
                    // Login state is kept only in memory. Every launch starts on the login screen,
                    // whatever section or palette state the shortcuts set meanwhile.
                    val loggedIn = remember { mutableStateOf(false) }
                    if (loggedIn.value) {
                        // The shell owns the palette. It receives the open flag, a way to close it
                        // and a way to jump to a section, and its trailing content is the screen
                        // for the current section.
                        DesktopShell(
                            repos,
                            open = paletteOpen.value,
                            onOpenChange = { paletteOpen.value = it },
                            onNavigate = { section.value = it },
                        ) {
                    // Each screen gets a callback that writes the section state, which recomposes
                    // this branch with the new screen.
                    when (section.value) {
                        // The initial section is Wall, so this screen appears right after login
                        // unless a shortcut changed the section first.
                        Section.Wall -> WallScreen(repos, { section.value = it })
                        Section.Today -> TodayScreen(repos, { section.value = it })
                        Section.Habits -> HabitsScreen(repos, { section.value = it })
                        Section.Projects -> ProjectsScreen(repos, { section.value = it })
                        Section.Focus -> FocusScreen(repos, { section.value = it })
                        Section.Notes -> NotesScreen(repos, { section.value = it })
                        Section.MindMaps -> MindMapScreen(repos, { section.value = it })
                        Section.Vault -> VaultScreen(repos, { section.value = it })
                        Section.Card -> CardScreen(repos, { section.value = it })
                        Section.Portfolio -> PortfolioScreen(repos, { section.value = it })
                        Section.Finance -> FinanceScreen(repos, { section.value = it })
                        Section.Skills -> SkillsScreen(repos, { section.value = it })
                        Section.Relations -> RelationsScreen(repos, { section.value = it })
                        // The backup exporters take a file stem. They return the absolute path of
                        // the written file, or null when the exporter returns no file.
                        Section.Backup -> BackupScreen(
                            { section.value = it },
                            { stem -> exportDatabaseToJson(repos.db, stem)?.absolutePath },
                            { stem -> exportDatabaseToSql(repos.db, stem)?.absolutePath },
                            repos.db,
                        )
                        // AdminScreen takes the navigation callback first and the repositories
                        // second, which is the reverse of the other screens.
                        Section.Admin -> AdminScreen({ section.value = it }, repos)
                        else -> ObjectivesScreen(repos, { section.value = it })
                    }
                        }
                    } else {
                        // On success the flag flips, and the same composition switches to the
                        // shell at the current section value.
                        LoginScreen(accounts = repos.accounts, onSuccess = { loggedIn.value = true })
                    }
                }
            }
        }
    }
    //#endregion
}
