/*
 * Renders the actions dropdown for one account row on the admin screen, and turns raw platform
 * names into display labels. The menu keeps its own open flag. Choosing an action closes the menu
 * and stores the account in one of four target fields on AdminModel (reset, toggle, role, delete),
 * so the work itself happens wherever the model reads those fields. When isSelf is true, the
 * enable toggle, the demotion and the deletion are disabled.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.nowMillis
import org.dortador.project.server.LocalServerSession
import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerPlatformCount
import org.dortador.project.server.ServerPublication
import org.dortador.project.server.ServerSession
import org.dortador.project.server.ServerStats
import org.dortador.project.server.ServerWeekCount
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddChipVariant
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.AdaptiveTwoPane
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.adaptive.WithWindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.SettingsScreen
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddSurface

@Composable
private fun AccountMenu(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    // The open flag is remembered separately for each AccountMenu call, so every account row has
    // its own dropdown state, and the menu starts closed again if the row leaves composition.
    var open by remember { mutableStateOf(false) }
    Column {
        // The button flips open, so a second tap closes the list without choosing anything.
        TeddButton("Actions ▾", { open = !open }, kind = TeddButtonKind.Secondary, icon = "dots")
        if (open) {
            // The list is an inline Column under the button, not a popup, so opening it pushes the
            // content below it down; widthIn keeps it at least 180 dp wide.
            Column(
                Modifier.padding(top = 4.dp).widthIn(min = 180.dp)
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd)),
            ) {
                // Password reset is offered on every row, isSelf included; it closes the menu
                // before it sets resetTarget.
                TeddChip("Réinitialiser le mot de passe", { open = false; model.resetTarget = a },
                    leadingIcon = "lock", variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                // A null click handler together with disabled = isSelf makes this chip inert on
                // the caller's own row. The label follows a.enabled: an enabled account shows
                // Désactiver.
                TeddChip(if (a.enabled) "Désactiver" else "Activer",
                    if (isSelf) null else { -> open = false; model.toggleTarget = a },
                    leadingIcon = "eyeOff", disabled = isSelf, variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                // Superadmins get a demotion entry and other accounts get a promotion entry. Both
                // write the same account to roleTarget, so this menu does not record the direction
                // in the model.
                if (a.isSuperadmin) {
                    TeddChip("Rétrograder (admin)",
                        if (isSelf) null else { -> open = false; model.roleTarget = a },
                        leadingIcon = "settings", disabled = isSelf, variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                } else {
                    // Unlike demotion, promotion has no isSelf check and stays enabled on every
                    // row that is not a superadmin.
                    TeddChip("Promouvoir administrateur", { open = false; model.roleTarget = a },
                        leadingIcon = "plus", variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                }
                // Deletion is drawn in the danger colour and has the same isSelf guard as the
                // toggle.
                TeddChip("Supprimer", if (isSelf) null else { -> open = false; model.deleteTarget = a },
                    leadingIcon = "trash", disabled = isSelf, variant = TeddChipVariant.Text,
                    labelColor = TeddTokens.danger, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Matching ignores case, so IOS becomes iPhone. Unknown values keep their text and only get a
 * capital first character, so linux becomes Linux; an empty string stays empty.
 */
private fun platformLabel(platform: String): String = when (platform.lowercase()) {
    "ios"     -> "iPhone"
    "android" -> "Android"
    "web"     -> "Web"
    "macos"   -> "macOS"
    "windows" -> "Windows"
    else      -> platform.replaceFirstChar { it.uppercase() }
}
