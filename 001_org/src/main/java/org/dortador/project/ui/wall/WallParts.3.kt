package org.dortador.project.ui.wall

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// This excerpt holds the daily quote card. Members declared in other parts of the file, used here:
//   private fun quoteOfDayTransform(scope: AnimatedContentTransitionScope<Wall_card?>): ContentTransform
//   private fun quoteOfDayKey(card: Wall_card?): Any?
//   private fun quoteOfDayShown(compact: Boolean, scope: AnimatedContentScope, shown: Wall_card?)

/** "CITATION DU JOUR" card: a header with an optional button for another quote, and the quote
 *  itself, animated when it changes. Tapping a shown quote opens it from the card's center. */
@Composable
internal fun QuoteOfDay(
    quote: Wall_card?,
    compact: Boolean,
    canChange: Boolean,
    onAnother: () -> Unit,
    onOpen: (Offset) -> Unit,
) {
    // One shape serves both background and border so their corners line up.
    val shape = RoundedCornerShape(TeddTokens.RLg)
    /* The card's center, passed to [onOpen] so the detail can open from this card. */
    var center by remember { mutableStateOf(Offset.Zero) }
    // onGloballyPositioned comes before padding, so the center is measured on the whole card in
    // window coordinates. The click also sits outside the padding, so the padded edge is tappable
    // too. The click is attached only while a quote exists, and shows no ripple.
    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { center = it.boundsInWindow().center }
            .background(TeddTokens.signatureGradientSoft, shape)
            .border(1.dp, TeddTokens.line, shape)
            .then(
                if (quote != null) Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // Passes the center from the last layout pass, read at tap time rather than
                    // captured when the click was built.
                    onOpen(center)
                }
                else Modifier
            )
            .padding(
                horizontal = if (compact) TeddSpace.S5 else TeddSpace.S8,
                vertical = if (compact) TeddSpace.S5 else TeddSpace.S6,
            ),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.S3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the label fill the row and pushes the optional button to the end.
            Text("CITATION DU JOUR", Modifier.weight(1f), TeddTokens.inkMuted, style = TeddType.overline)
            // The button is shown only when canChange is true.
            if (canChange) TeddIconButton(onClick = onAnother) { Text("↻") }
        }
        /* The quote animates from one card to the next as it changes. */
        AnimatedContent(
            targetState = quote,
            transitionSpec = { quoteOfDayTransform(this) },
            contentKey = { quoteOfDayKey(it) },
        ) { shown ->
            quoteOfDayShown(compact, this, shown)
        }
    }
}
