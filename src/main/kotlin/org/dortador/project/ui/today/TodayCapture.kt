/*
 * Renders a capture card: a full-width column, padded sideways by the caller's hPad and styled
 * from AppSettings, that holds one CaptureBox. Text the user enters reaches the caller through
 * onCapture unchanged, so this composable keeps no state of its own.
 */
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

/**
 * The settings values are compared as exact strings, so any value other than the ones tested falls
 * back to the default look.
 */
@Composable
internal fun TodayCapture(
    settings: AppSettings,
    onCapture: (String, ((Int) -> Unit)?) -> Unit,
    justCaptured: Int?,
    hPad: Dp,
) {
    // For example, density "compact" gives 14dp of card padding and any other value gives 18dp.
    // cardStyle "outline" gives 21dp rounded corners for the background, and any other value gives
    // square corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = hPad, end = hPad, top = 22.dp, bottom = 0.dp)
            .teddCard(padding = if (settings.density == "compact") 14.dp else 18.dp)
            .background(TeddTokens.surfaceAlt, RoundedCornerShape(21.dp).takeIf { settings.cardStyle == "outline" } ?: RoundedCornerShape(0.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onCapture is forwarded as is, so CaptureBox decides whether to pass the optional Int
        // callback or null.
        CaptureBox(
            placeholder = settings.nlpPlaceholder,
            taskLabel = null,
            actionLabel = "Capturer",
            onCapture = onCapture,
        )
    }
}
