package org.dortador.project.ui.focus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDates
import org.dortador.project.ui.TeddFab
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTab
import org.dortador.project.ui.TeddTabs
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.pomodoro.POM_TODAY_ISO

// Main timeline composable: week strip, day toolbar, scale and footer.
@Composable
fun FocusTimeline(state: TimelineState, compact: Boolean, modifier: Modifier = Modifier) {
    val today = POM_TODAY_ISO
    var nowMin by remember { mutableStateOf(nowMinuteOfDay()) }
    // Refresh the current minute every 30 seconds
    LaunchedEffect(Unit) {
        // The loop stops only when LaunchedEffect cancels it at delay, which happens when this
        // composable leaves the composition.
        while (true) { delay(30_000); nowMin = nowMinuteOfDay() }
    }
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val hPad = if (compact) 12.dp else TeddSpace.s8

    Box(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxSize()) {
            // Week strip
            TimelineWeekStrip(
                state,
                today,
                Modifier.padding(horizontal = hPad, vertical = 6.dp),
            )
            // Toolbar (sélecteur de jour + densité)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = hPad, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIconButton({ state.day = TeddDates.addDays(state.day, -1) }) { ChevronLeft() }
                Column(
                    Modifier.clip(RoundedCornerShape(TeddTokens.rXs)).clickable { state.day = today }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(TeddDates.formatShort(state.day) ?: "", color = TeddTokens.ink, maxLines = 1, style = TeddType.label)
                    val rel = TeddDates.formatRelative(state.day, today)
                    // The relative label is shown only when one exists and differs from the short
                    // date, so the same text never appears twice.
                    if (rel != null && rel != TeddDates.formatShort(state.day)) {
                        Text(rel, color = TeddTokens.inkMuted, maxLines = 1, style = TeddType.caption)
                    }
                }
                TeddIconButton({ state.day = TeddDates.addDays(state.day, 1) }) { ChevronRight() }

                Spacer(Modifier.weight(1f))

                // In compact mode this button is replaced by the FAB below.
                if (!compact) {
                    TeddButton("Nouvelle action", { state.newNow() }, icon = "plus", size = TeddButtonSize.Sm)
                    Spacer(Modifier.width(TeddSpace.s2))
                }
                // Tabs are keyed by enum name, and the selection is mapped back by name. A name
                // that matches no TimeZoom is ignored.
                val zoomTabs = TimeZoom.entries.map { TeddTab(it.name, it.label) }
                TeddTabs(
                    zoomTabs, state.zoom.name,
                    { name ->
                        TimeZoom.entries.firstOrNull { it.name == name }?.let {
                            state.zoom = it
                            // Scrolls so the current minute sits 48dp below the top edge. At 120
                            // px per hour, 10:30 (630 min) and density 2, that gives 120 × 10.5 −
                            // 96 = 1164 px. Early times go negative and are clamped to 0 below.
                            val targetPx = it.pixPerHour * (state.currentMinute() / 60f) - density.density * 48
                            // animateScrollTo suspends, and this tab callback is not a coroutine,
                            // so the scroll runs in a separate scope.
                            kotlinx.coroutines.MainScope().launch {
                                scroll.animateScrollTo(max(0f, targetPx).toInt())
                            }
                        }
                    },
                )
            }

            // Weight 1f gives the scale all the height left between the toolbar and the footer.
            TimelineScale(state, scroll, today, nowMin, Modifier.weight(1f))

            // Footer
            TimelineFooter(
                state,
                today,
                nowMin,
                Modifier.padding(horizontal = hPad, vertical = 8.dp),
            )
        }

        if (compact) {
            // FAB for quick «action now» in compact mode
            TeddFab(
                "plus",
                { state.newNow() },
                Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 52.dp),
            )
        }
    }
}
