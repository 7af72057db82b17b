package org.dortador.project.ui.today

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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.AppSettings
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddFitText
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Greeting header: date and time line, personalised greeting, tagline and the quick-capture button.
@Composable
fun TodayGreeting(openTasks: Int, onQuickCapture: () -> Unit, horizontalPadding: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, top = 30.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column the width left over after the capture button, which keeps
        // its natural width beyond the 20dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIcon("home", size = 12.dp, tint = TeddTokens.inkMuted)
                // The date and time are read during composition and nothing here schedules a
                // refresh, so the text shows the time of the last recomposition.
                Text(
                    "${shortFriendlyToday()} · ${fmtTime()}",
                    style = TeddType.overline,
                    color = TeddTokens.inkMuted,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The user name comes from LocalAppSettings, so this recomposes when the provided
            // settings change.
            TeddFitText(
                greetingForUser(LocalAppSettings.current.userName),
                style = TeddType.displayLg,
                minSize = 24.sp,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            // Capping the tagline at 560dp keeps lines short on wide screens.
            Text(
                todayTagline(openTasks),
                style = TeddType.body,
                color = TeddTokens.inkMuted,
                modifier = Modifier.widthIn(max = 560.dp),
            )
        }
        TeddButton(
            "Capture rapide",
            onClick = onQuickCapture,
            kind = TeddButtonKind.Secondary,
            size = TeddButtonSize.Md,
            leadingIcon = { TeddIcon("sparkle") },
        )
    }
}

@Composable
private fun TodayResetButton(onClick: () -> Unit) {
    TeddButton(
        "Ranger auto",
        onClick = onClick,
        icon = "folder",
        kind = TeddButtonKind.Secondary,
        size = TeddButtonSize.Sm,
    )
}

@Composable
internal fun TodayCapture(
    settings: AppSettings,
    onCapture: (String, ((Int) -> Unit)?) -> Unit,
    justCaptured: Int?,
    hPad: Dp,
) {
    // Card padding is 14dp when density is "compact" and 18dp for any other value. The background
    // comes after teddCard in the chain, so it fills whatever bounds teddCard leaves. Only the
    // "outline" card style gets 21dp rounded corners; every other style gets square ones.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = hPad, end = hPad, top = 22.dp, bottom = 0.dp)
            .teddCard(padding = if (settings.density == "compact") 14.dp else 18.dp)
            .background(TeddTokens.surfaceAlt, RoundedCornerShape(21.dp).takeIf { settings.cardStyle == "outline" } ?: RoundedCornerShape(0.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onCapture is passed through unchanged.
        CaptureBox(
            placeholder = settings.nlpPlaceholder,
            taskLabel = null,
            actionLabel = "Capturer",
            onCapture = onCapture,
        )
    }
}
