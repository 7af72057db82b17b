package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.LocalAppSettings
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens

// Compact header for the Today screen: logo, date and greeting, quick-capture and settings buttons.
@Composable
fun TodayCompactHeader(onOpenSettings: () -> Unit, onQuickCapture: () -> Unit = {}) {
  // statusBarsPadding comes before padding, so the 14dp top gap is measured below the status bar
  // rather than overlapping it.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .statusBarsPadding()
      .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    TeddLogo(28.dp)

    // Weight 1 gives the text column all width left after the logo and two fixed 36dp buttons, so
    // the buttons never get pushed off screen.
    Column(modifier = Modifier.weight(1f)) {
      // uppercase() is locale-invariant, so the date casing does not change with the device
      // language.
      Text(
        shortFriendlyToday().uppercase(),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = TeddTokens.inkMuted,
        letterSpacing = 0.6.sp,
      )
      Spacer(Modifier.height(2.dp))
      // One line with ellipsis keeps the header height fixed however long the user name is.
      Text(
        greetingForUser(LocalAppSettings.current.userName),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
          color = TeddTokens.ink,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = (-0.3).sp,
        ),
      )
    }

    // Remembered so the source survives recomposition; with indication null, presses show no
    // ripple.
    val quickInteractionSource = remember { MutableInteractionSource() }
    // With the default onQuickCapture this button still shows and takes taps but does nothing.
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(TeddTokens.surfaceSunken, CircleShape)
        .clickable(
          interactionSource = quickInteractionSource,
          indication = null,
          onClick = onQuickCapture,
        ),
      contentAlignment = Alignment.Center,
    ) {
      TeddIcon("plus", size = 16.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.2.dp)
    }

    val settingsInteractionSource = remember { MutableInteractionSource() }
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(TeddTokens.surfaceSunken, CircleShape)
        .clickable(
          interactionSource = settingsInteractionSource,
          indication = null,
          onClick = onOpenSettings,
        ),
      contentAlignment = Alignment.Center,
    ) {
      TeddIcon("settings", size = 16.dp, tint = TeddTokens.inkMuted, strokeWidth = 2.dp)
    }
  }
}
