package org.dortador.project.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valriza.db.Pomodoro_item
import org.dortador.project.server.ServerSession
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.focus.FocusModel

/**
 * Contenu plein écran : pager horizontal et points de page. Le point de la page
 * active est lumineux.
 */
@Composable
private fun watchAppContent(pager: PagerState, model: FocusModel, session: ServerSession, boxScope: BoxWithConstraintsScope) {
    // The side inset is 13% of the screen width, so a 200dp-wide screen gives 26dp, and every page
    // gets the same value.
    val inset = boxScope.maxWidth * 0.13f
    HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
        watchAppPage(model, inset, boxScope, session, this, page)
    }
    // Points de page centrés en bas de l'écran.
    with(boxScope) {
        // Placed after the pager so it draws on top of the pages; align comes from the box scope
        // opened by with.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Always three dots, whatever the pager's page count; a currentPage outside 0..2
            // lights none.
            repeat(3) { index ->
                val color = if (index == pager.currentPage) TeddTokens.lime else TeddTokens.lineStrong
                Box(
                    Modifier
                        .size(5.dp)
                        .background(color, CircleShape),
                )
            }
        }
    }
}

/**
 * Le header de la liste « tâches du jour » : titre + compteur live.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.focusHeaderItem(items: List<Pomodoro_item>, model: FocusModel) {
    Column(
        Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Tâches du jour", color = TeddTokens.ink, style = TeddType.bodyStrong)
        // The empty test reads the items list, while the counts are read from model.
        Text(
            if (items.isEmpty()) "Rien de prévu" else "${model.doneCount} sur ${model.totalCount} faites",
            color = TeddTokens.inkMuted, style = TeddType.caption,
        )
    }
}

/** Le timer de la liste, avec le nombre de tâches pas encore terminées. */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.focusTimerItem(
    model: FocusModel, inset: Dp, screenHeight: Dp, items: List<Pomodoro_item>,
) {
    // The completed flag is a Long, and only 0L counts as not done, so any other value drops the
    // task from tasksLeft.
    val tasksLeft = items.count { it.completed == 0L }
    TimerFace(model, inset, screenHeight, tasksLeft)
}
