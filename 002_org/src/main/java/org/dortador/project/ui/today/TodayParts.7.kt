package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/** Bordered card: header row (tinted icon box + label + optional count pill + optional CTA) above a body. */
@Composable
fun HomeCard(
    label: String,
    icon: String,
    accent: Color,
    count: String? = null,
    cta: (@Composable () -> Unit)? = null,
    body: @Composable () -> Unit,
) {
    // The clip uses the same shape as the background and border, so the header row's square border
    // is trimmed to the rounded corners instead of painting over them.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RMd))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RMd))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RMd)),
    ) {
        // The 0.dp shape draws a full rectangle. Its bottom edge is the divider above the body,
        // and its other edges overlap the card's own border.
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(24.dp)
                    .clip(RoundedCornerShape(TeddTokens.RXs))
                    .background(accent.copy(alpha = 0.10f), RoundedCornerShape(TeddTokens.RXs)),
                contentAlignment = Alignment.Center,
            ) { TeddIcon(icon, size = 12.dp, tint = accent, strokeWidth = 2.dp) }
            Text(
                label,
                color = TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The pill depends only on null. An empty string still draws an empty bordered pill.
            if (count != null) {
                Box(
                    Modifier.clip(RoundedCornerShape(TeddTokens.RFull))
                        .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RFull))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RFull))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(count, color = TeddTokens.inkMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
            }
            // The weighted spacer pushes the CTA to the trailing edge. Without a CTA it only takes
            // up the free space.
            Spacer(Modifier.weight(1f))
            cta?.invoke()
        }
        Column(Modifier.padding(14.dp)) { body() }
    }
}

/** Bordered "method" card. */
@Composable
fun MethodCard(
    title: String,
    desc: String,
    recommended: Boolean,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    body: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first, so its size or padding applies outside the clip, border
    // and 18.dp inner padding.
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.RLg))
            .background(TeddTokens.surface,
                RoundedCornerShape(TeddTokens.RLg))
            .border(1.dp, TeddTokens.line,
                RoundedCornerShape(TeddTokens.RLg))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = TeddTokens.ink, fontSize = 15.sp,
                fontWeight = FontWeight.Bold)
            if (recommended) {
                Box(
                    Modifier.clip(RoundedCornerShape(TeddTokens.RFull))
                        .background(TeddTokens.accentSoft,
                            RoundedCornerShape(TeddTokens.RFull))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text("추천", color = TeddTokens.accentDeep, fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            // The spacer keeps the trailing content at the end, whether or not the badge is shown.
            Spacer(Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(6.dp))
        Text(desc, color = TeddTokens.inkMuted, fontSize = 13.sp, lineHeight = 19.sp)
        // No gap is added before the body, so it must supply its own top spacing.
        body?.invoke()
    }
}
