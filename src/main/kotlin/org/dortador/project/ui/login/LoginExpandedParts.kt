/*
 * Composables for the expanded login screen: a welcome pitch with logo, headline, tagline and
 * checkmarked promises, an error banner, and a password visibility toggle. None of them holds
 * state. The caller supplies the error text and the show flag, and it must flip that flag itself
 * when the toggle is clicked.
 */
package org.dortador.project.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/** Argument d'accueil affiché à côté de l'écran de connexion étendu. */
@Composable
fun LeftPitch(modifier: Modifier = Modifier) {
    // The caller's modifier goes to the outer Column, so the caller sets its size and placement.
    // Content is centred vertically and aligned to the start edge.
    Column(modifier, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            TeddLogo(28.dp)
            Text("dortaDor", style = TeddType.title2, color = TeddTokens.Ink)
        }
        Spacer(Modifier.height(TeddSpace.S8))
        // The 480.dp cap limits only the headline and tagline, so on a wide pane they wrap instead
        // of spreading across the whole width.
        Column(
            Modifier.widthIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S4),
        ) {
            // The headline may use up to three lines, and 26.sp is passed as the smallest font
            // size allowed.
            TeddFitText("Reprends la main sur ta vie.", TeddType.displayLg, maxLines = 3, minFontSize = 26.sp)
            Text(
                "Tes objectifs, tes projets, ton argent, tes habitudes et tes notes, au même endroit.",
                style = TeddType.bodyLg,
                color = TeddTokens.InkMuted,
            )
        }
        Spacer(Modifier.height(TeddSpace.S8))
        // The three promises sit in their own column with S3 spacing, separated from the tagline
        // by an S8 spacer.
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            Promise("Tout fonctionne sans réseau.")
            Promise("Tes données restent sur cet appareil.")
            Promise("La synchronisation entre appareils est facultative.")
        }
    }
}

/**
 * This is one checkmarked line of the pitch. It is private and is used only by the three rows in
 * LeftPitch.
 */
@Composable
private fun Promise(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        TeddIcon("check", size = 16.dp, tint = TeddTokens.LimeStrong, strokeWidth = 2.dp)
        Text(text, style = TeddType.body, color = TeddTokens.Ink)
    }
}

/**
 * The banner fills the available width and draws the message as given on a soft danger background.
 * The caller decides when to show it.
 */
@Composable
internal fun ErrorBanner(message: String) {
    Row(
        Modifier.fillMaxWidth().background(TeddTokens.DangerSoft, RoundedCornerShape(TeddTokens.RSm))
            .padding(horizontal = TeddSpace.S3, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("alert", size = 16.dp, tint = TeddTokens.Danger)
        Text(message, style = TeddType.caption, color = TeddTokens.Danger)
    }
}

@Composable
internal fun ShowHideButton(show: Boolean, onToggle: () -> Unit) {
    // The button is 28.dp around a 16.dp icon, which gives a larger touch area than the icon
    // alone.
    TeddIconButton(onClick = onToggle, size = 28.dp) {
        // The icon follows show: "eye-off" while the password is shown, "eye" while hidden. The
        // flag lives with the caller, which must flip it in onToggle, or the icon never changes.
        TeddIcon(if (show) "eye-off" else "eye", size = 16.dp, tint = TeddTokens.InkMuted)
    }
}
