package org.dortador.project.ui.wall

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.valriza.db.Wall_card
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.db.repo.Quadrant
import org.dortador.project.db.repo.WallFilter
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSnackbarState
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddOverlayShadow

@Composable
private fun WallRoundButton(
    icon: String,
    primary: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The primary button is 56dp with a 22dp icon. The other is 44dp with an 18dp icon.
    val size = if (primary) 56.dp else 44.dp
    Box(
        modifier
            .size(size)
            .teddOverlayShadow(shape = CircleShape)
            .teddClickable(
                onClick = onClick,
                shape = CircleShape,
                color = if (primary) TeddTokens.action else TeddTokens.surfaceOverlay,
                hoverColor = if (primary) TeddTokens.actionHover else TeddTokens.surfaceSunken,
            ),
        contentAlignment = Alignment.Center,
    ) {
        TeddIcon(
            name = icon,
            size = if (primary) 22.dp else 18.dp,
            tint = if (primary) TeddTokens.onAction else TeddTokens.ink,
        )
    }
}

private fun onSectionSelected(section: Section) {
    // La navigation latérale n'agit pas sur le mur.
}

private fun openSheet(
    screenOriginState: MutableState<Offset>,
    selectedFilterState: MutableState<WallFilter>,
    sheetTargetState: MutableState<WallSheetTarget?>,
    card: Wall_card,
    from: Offset,
) {
    // Shifts the root-relative tap position into the wall's own coordinates. For example, a tap at
    // (300, 500) with the wall origin at (0, 80) gives a morphFrom of (300, 420).
    setSheetTarget(
        sheetTargetState,
        WallSheetTarget(
            card = card,
            morphFrom = from - screenOrigin(screenOriginState),
            type = if (wallScreenFilter(selectedFilterState) == WallFilter.Quotes) "quote" else "idea",
            morphLabel = null,
        )
    )
}

private fun saveDraft(
    scope: CoroutineScope,
    repos: TeddRepositories,
    draft: WallDraft,
) {
    scope.launch {
        repos.wallCards.addCard(
            title = draft.title,
            type = if (draft.isQuote) "quote" else "idea",
            tagIds = draft.tagIds,
            section = draft.section,
            source = "manual",
            url = null,
            rawContent = "captured manually",
            subtitle = draft.subtitle,
        )
    }
}

private fun updateDraft(
    scope: CoroutineScope,
    repos: TeddRepositories,
    id: String,
    draft: WallDraft,
) {
    scope.launch { repos.wallCards.updateCard(id, draft) }
}

private fun onCardAction(
    scope: CoroutineScope,
    repos: TeddRepositories,
    card: Wall_card,
) {
    // Both steps run in one coroutine, so the card is archived only after the task insert has
    // returned. If the insert throws, the card stays on the wall.
    scope.launch {
        // Quotes are only archived. Other cards become a Now task whose originId points back to
        // the card.
        if (!card.isQuote) {
            repos.tasks.addTask(
                title = card.title, quadrant = Quadrant.Now, time = null,
                notes = null, originId = card.id,
            )
        }
        repos.wallCards.archive(card.id)
    }
}

private fun removeFromWall(
    scope: CoroutineScope,
    snackbarState: TeddSnackbarState,
    repos: TeddRepositories,
    cardId: String,
) {
    // Seul l'identifiant est connu ici : message generique.
    scope.launch { repos.wallCards.archive(cardId) }
    // This shows right away, without waiting for the launched archive to finish.
    snackbarState.show("Carte retirée du mur")
}

private fun addToTodayTasks(
    scope: CoroutineScope,
    snackbarState: TeddSnackbarState,
    repos: TeddRepositories,
    cardTitle: String,
) {
    scope.launch {
        // Only the title is known here, so the task gets no originId.
        repos.tasks.addTask(
            title = cardTitle, quadrant = Quadrant.Now, time = null, notes = null, originId = null,
        )
    }
    // As in removeFromWall, the message appears before the insert completes.
    snackbarState.show("Ajoutée aux tâches du jour")
}

private fun setFilter(
    state: MutableState<WallFilter>,
    filter: WallFilter,
) {
    setWallFilter(state, filter)
}

private fun toggleTag(
    state: MutableState<String?>,
    tagId: String,
) {
    // Choosing the tag that is already selected clears the filter instead of selecting it again.
    setWallTag(state, if (wallScreenTag(state) == tagId) null else tagId)
}

private fun setQuery(
    state: MutableState<String>,
    query: String,
) {
    setWallQuery(state, query)
}

private fun updateScreenOrigin(
    state: MutableState<Offset>,
    coords: LayoutCoordinates,
) {
    // Stores the root position that openSheet subtracts from tap positions.
    setScreenOrigin(state, coords.positionInRoot())
}
