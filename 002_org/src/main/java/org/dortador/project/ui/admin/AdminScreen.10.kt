package org.dortador.project.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerAccount
import org.dortador.project.server.ServerPlatformCount
import org.dortador.project.server.ServerWeekCount
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddChip
import org.dortador.project.ui.TeddChipVariant
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddSurface

// Header action of the accounts panel: opens the creation form and clears its previous state.
@Composable
private fun NewAccountAction(model: AdminModel) {
    // Hidden while the form is open, so a second click cannot reset a form in progress.
    if (!model.creating) {
        TeddButton("Nouveau compte", {
            model.creating = true
            model.formError = null
            model.quotaOf = null
        }, kind = TeddButtonKind.Primary, icon = "plus")
    }
}

/**
 * e.g. devices 3 on "android" gives "3 Android".
 */
private fun platformCountLabel(it: ServerPlatformCount): CharSequence = "${it.devices} ${platformLabel(it.platform)}"

private fun weekCountLabel(it: ServerWeekCount): CharSequence = it.accounts.toString()

// One card per (label, value, hint) tile, sharing the row width evenly.
@Composable
private fun FlowRowScope.ActivityTileCards(tiles: List<Triple<String, Long, String>>) {
    tiles.forEach { (label, value, hint) ->
        Column(
            Modifier.weight(1f)
                .teddSurface(RoundedCornerShape(TeddTokens.rMd))
                .padding(TeddSpace.s4),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = TeddTokens.inkMuted, style = TeddType.overline)
            Text(value.toString(), color = TeddTokens.ink, style = TeddType.monoSm.copy(fontSize = 26.sp))
            Text(hint, color = TeddTokens.inkMuted, style = TeddType.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Per-account dropdown; its open flag is remembered locally, so each row toggles on its own.
 */
@Composable
private fun AccountMenu(a: ServerAccount, isSelf: Boolean, model: AdminModel) {
    var open by remember { mutableStateOf(false) }
    Column {
        TeddButton("Actions ▾", { open = !open }, kind = TeddButtonKind.Secondary, icon = "dots")
        if (open) {
            Column(
                Modifier.padding(top = 4.dp).widthIn(min = 180.dp)
                    .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rMd))
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rMd)),
            ) {
                // Every action closes the menu before storing its account in the model, so the
                // list shows no open menu afterwards.
                TeddChip("Réinitialiser le mot de passe", { open = false; model.resetTarget = a },
                    leadingIcon = "lock", variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                // When the row is the signed-in account, the handler is null and the chip
                // disabled, so nobody can disable their own account from here.
                TeddChip(if (a.enabled) "Désactiver" else "Activer",
                    if (isSelf) null else { -> open = false; model.toggleTarget = a },
                    leadingIcon = "eyeOff", disabled = isSelf, variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                if (a.isSuperadmin) {
                    // Demotion is blocked for the current account, so a superadmin cannot remove
                    // their own role.
                    TeddChip("Rétrograder (admin)",
                        if (isSelf) null else { -> open = false; model.roleTarget = a },
                        leadingIcon = "settings", disabled = isSelf, variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                } else {
                    // Promotion carries no self-guard, since it only shows for accounts that are
                    // not already superadmin.
                    TeddChip("Promouvoir administrateur", { open = false; model.roleTarget = a },
                        leadingIcon = "plus", variant = TeddChipVariant.Text, modifier = Modifier.fillMaxWidth())
                }
                // Same self-guard as above: the current account can never delete itself, while the
                // password reset stays available.
                TeddChip("Supprimer", if (isSelf) null else { -> open = false; model.deleteTarget = a },
                    leadingIcon = "trash", disabled = isSelf, variant = TeddChipVariant.Text,
                    labelColor = TeddTokens.danger, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Matching is case-insensitive, so "iOS" and "IOS" both give "iPhone"; unknown names only get a
 * capital first letter, e.g. "linux" gives "Linux".
 */
private fun platformLabel(platform: String): String = when (platform.lowercase()) {
    "ios"     -> "iPhone"
    "android" -> "Android"
    "web"     -> "Web"
    "macos"   -> "macOS"
    "windows" -> "Windows"
    else      -> platform.replaceFirstChar { it.uppercase() }
}
