// Example host standing in for the watch program (which is not part of this project): it does only
// the host's part. It shows WatchApp in a small window on the program's own database (TEDD_HOME)
// and server session (TEDD_SERVER_URL), turns the mouse wheel into WatchBridge.rotations, and
// reports WatchBridge.buzz with a printed line and a short flash.
package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.dortador.project.db.DatabaseDriverFactory
import org.dortador.project.UserProfileCollector
import org.dortador.project.db.createRepositories
import org.dortador.project.server.LocalServerSession
import org.dortador.project.sync.rememberTeddSync
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddTheme
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.ThemeMode
import org.dortador.project.ui.settings.LocalSyncBindings

@OptIn(ExperimentalComposeUiApi::class)
fun main() {
    val repos = createRepositories(DatabaseDriverFactory())
    val initialPrefs = runBlocking { repos.loadInitialPrefs() }
    runBlocking { repos.prepareDatabase() }
    val initialProfile = runBlocking { repos.loadInitialProfile() }
    val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Each buzz bumps this counter; the window flashes once per change.
    val buzzes = mutableIntStateOf(0)
    WatchBridge.buzz = {
        println("[montre] bzz : course terminée")
        buzzes.intValue++
    }
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "dortaDor — montre (exemple)",
            state = rememberWindowState(width = 400.dp, height = 400.dp),
        ) {
            val appSettings = remember { AppSettings(repos.preferences, repos.userProfile, initialPrefs, initialProfile) }
            // Profile changes (the card, from sync) reach the settings, as in the desktop program.
            LaunchedEffect(Unit) { repos.userProfile.observe().collect(UserProfileCollector(appSettings)) }
            val sync = rememberTeddSync(
                repos = repos,
                appSettings = appSettings,
                syncScope = syncScope,
                deviceName = "Montre (exemple)",
                platform = "watch",
                env = { System.getenv(it) },
            )
            CompositionLocalProvider(
                LocalServerSession provides sync.session,
                LocalAppSettings provides appSettings,
                LocalSyncBindings provides sync.bindings,
            ) {
                // A watch face is always dark.
                TeddTheme(ThemeMode.Dark) {
                    Box(
                        Modifier.fillMaxSize().onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { e ->
                            // The wheel is the dial: each notch is one rotation, kept from the lists.
                            val dy = e.changes.first().scrollDelta.y
                            if (dy != 0f) WatchBridge.rotations.tryEmit(dy)
                            e.changes.forEach { it.consume() }
                        },
                    ) {
                        WatchApp(repos, sync.session)
                        val flashing = remember { mutableStateOf(false) }
                        LaunchedEffect(buzzes.intValue) {
                            if (buzzes.intValue == 0) return@LaunchedEffect
                            flashing.value = true
                            delay(400)
                            flashing.value = false
                        }
                        if (flashing.value) {
                            Box(Modifier.fillMaxSize().background(TeddTokens.lime.copy(alpha = 0.45f)))
                        }
                    }
                }
            }
        }
    }
}
