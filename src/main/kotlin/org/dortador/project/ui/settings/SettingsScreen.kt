/*
 * Builds the settings panel as one scrolling column of titled groups, each shown only when its
 * inputs are present. The composable resolves alias callbacks into single close and navigation
 * actions, and reads the app settings and the optional server session from composition locals.
 * syncSummary supplies the sync caption line, and SettingsBlock gives every group the same
 * uppercase heading and spacing. Theme changes go straight to the settings object, while sync and
 * navigation actions go back to the caller through callbacks.
 */
package org.dortador.project.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.server.LocalServerSession
import org.dortador.project.sync.SyncUiState
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCheckboxRow
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.ThemeMode
import org.dortador.project.ui.nav.Section
import java.text.DateFormat
import java.util.Date

/**
 * Le corps des réglages, dans le tiroir de [SettingsDrawerHost] ou plein écran : apparence,
 * synchronisation, serveur (connexion et modèle de l'assistant) et raccourcis vers Sauvegarde et
 * Portfolio. [onBack] et [onDismiss] valent [onClose], [onBackup] vaut [onOpenBackup] ; sans
 * raccourci fourni, [onNavigate] y mène.
 */
@Composable
fun SettingsScreen(
    onClose: (() -> Unit)? = null,
    onOpenBackup: (() -> Unit)? = null,
    onOpenPortfolio: (() -> Unit)? = null,
    syncState: SyncUiState? = null,
    onSyncToggle: ((Boolean) -> Unit)? = null,
    onSyncNow: (() -> Unit)? = null,
    modifier: Modifier = Modifier.width(400.dp).fillMaxHeight(),
    onNavigate: ((Section) -> Unit)? = null,
    showSignOut: Boolean = true,
    onBack: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onBackup: (() -> Unit)? = null,
) {
    // The first non-null alias wins, so onClose takes precedence over onBack, then onDismiss. With
    // none of them given, the close button is not drawn.
    val close = onClose ?: onBack ?: onDismiss
    // An explicit backup callback takes precedence over onNavigate. When only onNavigate is set,
    // it is wrapped into a lambda that navigates to Section.Backup.
    val openBackup = onOpenBackup ?: onBackup ?: onNavigate?.let { nav -> { nav(Section.Backup) } }
    val openPortfolio = onOpenPortfolio ?: onNavigate?.let { nav -> { nav(Section.Portfolio) } }
    val settings = LocalAppSettings.current
    val session = LocalServerSession.current

    // Padding comes after verticalScroll, so the padding scrolls along with the content instead of
    // staying fixed around it.
    Column(
        modifier
            .background(TeddTokens.surface)
            .verticalScroll(rememberScrollState())
            .padding(TeddSpace.s5),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s5),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width, which pushes the close button to the right
            // edge.
            Text("Réglages", color = TeddTokens.ink, style = TeddType.title2, modifier = Modifier.weight(1f))
            if (close != null) {
                TeddIconButton(onClick = close) { TeddIcon("x", size = 18.dp, color = TeddTokens.inkMuted) }
            }
        }

        SettingsBlock("Apparence") {
            // Tab ids are the ThemeMode constant names, so ThemeMode.valueOf turns the selected id
            // straight back into a mode.
            TeddTabs(
                tabs = listOf(
                    TeddTab(ThemeMode.Light.name, "Clair"),
                    TeddTab(ThemeMode.Dark.name, "Sombre"),
                    TeddTab(ThemeMode.System.name, "Système"),
                ),
                selected = settings.themeMode.name,
                onSelect = { settings.applyThemeMode(ThemeMode.valueOf(it)) },
            )
        }

        // Sans liaison de synchronisation fournie, la section n'apparaît pas.
        if (syncState != null) {
            SettingsBlock("Synchronisation") {
                // Without a toggle callback, the block shows only the status, which makes it
                // read-only.
                if (onSyncToggle != null) {
                    TeddCheckboxRow("Synchroniser cet appareil", syncState.enabled, onSyncToggle)
                }
                Text(syncSummary(syncState), color = TeddTokens.inkMuted, style = TeddType.caption)
                syncState.errorMessage?.let { Text(it, color = TeddTokens.danger, style = TeddType.caption) }
                // The manual sync button appears only while sync is enabled and a callback exists.
                if (onSyncNow != null && syncState.enabled) {
                    TeddButton("Synchroniser maintenant", onSyncNow, size = TeddButtonSize.Sm, icon = "refresh")
                }
            }
        }

        // La connexion au serveur ne se montre que si l'app en fournit une session.
        if (session != null) {
            SettingsBlock("Serveur") {
                // When showSignOut is false and the session is connected, the Serveur heading
                // still shows but its body is empty.
                if (showSignOut || !session.connected) ServerSection(session)
            }
            // The assistant model settings appear only for a connected session.
            if (session.connected) {
                SettingsBlock("Modèle de l'assistant") { AssistantModelSection(session) }
            }
        }

        // The shortcut group is skipped when neither destination can be reached.
        if (openBackup != null || openPortfolio != null) {
            SettingsBlock("Aller à") {
                openBackup?.let { TeddButton("Sauvegarde et synchro", it, kind = TeddButtonKind.Ghost, icon = "settings") }
                openPortfolio?.let { TeddButton("Portfolio", it, kind = TeddButtonKind.Ghost, icon = "portfolio") }
            }
        }
        // Adds extra space after the last group, on top of the column's own padding.
        Spacer(Modifier.padding(bottom = TeddSpace.s4))
    }
}

/** Un groupe de réglages : surtitre puis contenu. */
@Composable
private fun SettingsBlock(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Text(title.uppercase(), color = TeddTokens.inkMuted, style = TeddType.overline)
        content()
    }
}

/** État de la synchro en une ligne : dernière synchro et changements en attente. */
internal fun syncSummary(state: SyncUiState): String {
    // When sync is disabled, this message replaces both the last-sync text and the pending count.
    if (!state.enabled) return "Désactivée : les données restent sur cet appareil."
    // lastSyncAt is read as epoch milliseconds and formatted in the default locale's short date
    // and time style.
    val last = state.lastSyncAt?.let { "Dernière synchro : " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) }
        ?: "Jamais synchronisé"
    // For example, enabled, never synced and 3 pending gives "Jamais synchronisé · 3 changement(s)
    // en attente". With 0 pending, only the first part is returned.
    return if (state.pendingChanges > 0) "$last · ${state.pendingChanges} changement(s) en attente" else last
}
