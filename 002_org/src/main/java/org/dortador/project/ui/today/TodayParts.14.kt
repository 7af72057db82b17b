package org.dortador.project.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.core.CoreReaction
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Reaction feed of the Today screen: a column with a heading and one row per
// reaction, each with an icon, a title, a message and a dismiss control.
@Composable
fun TodayReactionFeed(
    reactions: List<CoreReaction>,
    onDismiss: (CoreReaction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no reactions nothing is emitted, not even the heading, so the feed takes no space.
    if (reactions.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("FIL", color = TeddTokens.inkMuted, style = TeddType.overline)
        // Rows follow the list order; dismissing passes back the same reaction object.
        for (r in reactions) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(TeddTokens.rLg))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rLg))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier =
                        Modifier.size(26.dp)
                            .clip(RoundedCornerShape(TeddTokens.rSm))
                            .background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rSm)),
                    contentAlignment = Alignment.Center,
                ) { TeddIcon(reactionIcon(r.kind), size = 12.dp, color = TeddTokens.limeStrong, stroke = 2.dp) }
                // Weight 1f gives the text column all width left over from the badge and dismiss
                // box, which keeps the dismiss control at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        reactionTitle(r.kind),
                        color = TeddTokens.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The explicit 14.sp overrides whatever size bodyLg sets.
                    Text(r.message, color = TeddTokens.inkMuted, style = TeddType.bodyLg, fontSize = 14.sp)
                }
                // The plus icon turned 45 degrees draws as a cross. Padding after clickable widens
                // the tap area: 13dp icon plus 6dp each side gives about 25dp. With indication
                // null, a tap shows no ripple.
                Box(
                    modifier =
                        Modifier.clip(RoundedCornerShape(TeddTokens.rSm))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onDismiss(r) },
                            )
                            .padding(6.dp)
                            .rotate(45f),
                    contentAlignment = Alignment.TopStart,
                ) { TeddIcon("plus", size = 13.dp, color = TeddTokens.inkMuted, stroke = 2.dp) }
            }
        }
    }
}
