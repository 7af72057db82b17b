package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddLogo
import org.dortador.project.ui.TeddTokens

// Top bar of the finance screen: logo, titles, balance visibility toggle and settings button.

@Composable

fun FinanceCompactHeader(

    onToggleHide: () -> Unit,

    hideBalance: Boolean,

    onOpenSettings: () -> Unit = {},

) {

    // statusBarsPadding comes before the fixed padding, so the 14.dp top gap starts below the
    // status bar inset.
    Row(

        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),

        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,

    ) {

        TeddLogo(28.dp)

        // weight(1f) gives the titles all spare width, pushing both 36.dp buttons to the end.
        Column(Modifier.weight(1f)) {

            Text("FINANCE", fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, color = TeddTokens.inkMuted)

            Spacer(Modifier.height(2.dp))

            Text("Comptes & flux", style = TextStyle(color = TeddTokens.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp))

        }

        // Remembering the source keeps one instance across recompositions. Passing null as the
        // indication draws no ripple, so only the hideBalance colours change this button's look.
        val toggleInteraction = remember { MutableInteractionSource() }

        // Fill, border and icon tint all follow hideBalance: lime while the balance is hidden,
        // neutral while it is shown.
        Box(

            Modifier.size(36.dp).clip(CircleShape).background(if (hideBalance) TeddTokens.limeSoft else TeddTokens.surfaceSunken, CircleShape)
                .border(1.dp, if (hideBalance) TeddTokens.limeStrong else TeddTokens.line, CircleShape)
                .clickable(toggleInteraction, null, onClick = onToggleHide), contentAlignment = Alignment.Center,

        ) { TeddIcon(if (hideBalance) "eye-off" else "eye", Modifier, 14.dp, if (hideBalance) TeddTokens.limeStrong else TeddTokens.inkMuted) }

        val settingsInteraction = remember { MutableInteractionSource() }

        // onOpenSettings defaults to a no-op, so taps do nothing unless the caller passes a
        // handler.
        Box(

            Modifier.size(36.dp).clip(CircleShape).background(TeddTokens.surfaceSunken, CircleShape)

                .border(1.dp, TeddTokens.line, CircleShape)

                .clickable(settingsInteraction, null, onClick = onOpenSettings), contentAlignment = Alignment.Center,

        ) { TeddIcon("settings", Modifier, 15.dp, TeddTokens.inkMuted, strokeWidth = 1.8.dp) }

    }

}
