package org.dortador.project.ui.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valriza.db.Time_block
import org.dortador.project.db.repo.TimeDayStats
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Week strip: one cell per day of the selected day's week, with its label and its done/total counts.
@Composable
private fun TimelineWeekStrip(
    state: TimelineState,
    today: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on state.day, so the week is rebuilt only when the selected day changes.
    val days = remember(state.day) { weekOf(state.day) }
    val byDay: Map<String, List<Time_block>> = remember(state.week) {
        state.week.groupBy { it.day }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // col indexes weekdayInitials, so that list needs an entry for every day weekOf returns,
        // in the same order.
        days.forEachIndexed { col, isoDay ->
            val stats = TimeDayStats.of(isoDay, byDay[isoDay].orEmpty(), today)
            val selected = isoDay == state.day
            val colShape = RoundedCornerShape(TeddTokens.rSm)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(colShape)
                    .background(
                        if (selected) TeddTokens.surface else Color.Transparent,
                        colShape,
                    )
                    .border(
                        1.dp,
                        if (selected) TeddTokens.lineStrong else Color.Transparent,
                        colShape,
                    )
                    .clickable { state.day = isoDay }
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Assumes isoDay is "yyyy-MM-dd": characters 8..9 are the day, and toInt drops the
                // leading zero, so "07" shows as 7.
                Text(
                    text = "${TeddDates.weekdayInitials[col]} ${isoDay.substring(8, 10).toInt()}",
                    style = TeddType.caption,
                    color = if (isoDay == today) TeddTokens.ink else TeddTokens.inkMuted,
                    fontWeight =
                        if (isoDay == today) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
                Text(
                    text =
                        when {
                            stats.total == 0 -> "–"
                            else -> "${stats.done}/${stats.total}"
                        },
                    style = TeddType.monoSm,
                    color =
                        when {
                            // An empty day must be caught first; otherwise 0 == 0 would match the
                            // next branch and colour it as success.
                            stats.total == 0 -> TeddTokens.inkSubtle
                            // This check comes before missed, so a day with every block done shows
                            // success even when missed is above zero.
                            stats.done == stats.total -> TeddTokens.success
                            stats.missed > 0 -> TeddTokens.danger
                            else -> TeddTokens.ink
                        },
                    maxLines = 1,
                )
            }
        }
    }
}
