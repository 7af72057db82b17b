package org.dortador.project.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

/**
 * With the default cardsDue and onReview, only the three numbers are shown.
 */
@Composable
fun TodayThreeNumbers(
    focusMinutes: Int,
    crossings: Int,
    rationalRate: Int?,
    cardsDue: Int = 0,
    onReview: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Equal weights give each of the three numbers a third of the row width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // Zero or negative minutes show a dash instead of "0 min".
            DayNumber("focus", if (focusMinutes > 0) "$focusMinutes min" else "—", Modifier.weight(1f))
            DayNumber("traversées", if (crossings > 0) "$crossings" else "—", Modifier.weight(1f))
            // A null rate shows a dash, but zero is a real value and prints "0 %", unlike the two
            // counts beside it.
            DayNumber("décisions", if (rationalRate != null) "$rationalRate %" else "—", Modifier.weight(1f))
        }
        // Lien discret vers la révision, affiché seulement si des cartes sont dues
        // et qu'une action de révision est fournie. Style ghost, pas de bouton plein.
        if (cardsDue > 0 && onReview != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "$cardsDue carte${if (cardsDue > 1) "s" else ""} à réviser",
                    fontSize = 13.sp,
                    color = TeddTokens.inkMuted,
                )
                GhostLink("Réviser →", onReview)
            }
        }
    }
}
