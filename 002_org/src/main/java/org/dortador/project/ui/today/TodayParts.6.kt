package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.backup.BackupGapLevel

// Sync status strip: an icon tinted by the gap level, the message and a link to the backup screen.
@Composable
fun GapStrip(level: BackupGapLevel, message: String, horizontalPadding: Dp, onOpenBackup: () -> Unit) {
    // Any level other than Danger or Warning falls to limeStrong.
    val color = when (level) {
        BackupGapLevel.Danger -> TeddTokens.danger
        BackupGapLevel.Warning -> TeddTokens.warning
        else -> TeddTokens.limeStrong
    }
    // The background fades from the level color at 10% alpha to transparent, left to right.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.10f), Color.Transparent)))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
            .padding(horizontal = horizontalPadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TeddIcon("bell", size = 14.dp, tint = color, strokeWidth = 2.dp)
        // Weight 1f gives the label and message only the width left after the icon and link, so
        // the link stays at the end however long the message is.
        Row(Modifier.weight(1f)) {
            Text(
                "Sync : ",
                color = color,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The message is capped at two lines with an ellipsis, which bounds the strip's
            // height.
            Text(
                message,
                color = TeddTokens.ink,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        GhostLink("Voir Sync →", onClick = onOpenBackup)
    }
}
