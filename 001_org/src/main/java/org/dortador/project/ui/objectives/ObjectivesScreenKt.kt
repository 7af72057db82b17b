package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav

// Compact layout: the objectives list, the add button, the editor and settings sheets, and the dialogs.
@Composable
private fun ObjectivesCompactLayout(
    model: ObjectivesModel,
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit,
) {
    // remember keeps these flags across recompositions, but they reset when this layout leaves
    // composition.
    val searchOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }

    val filtered = model.filtered

    // Every editor state other than Closed counts as open, and the scrim and sheet below both use
    // this one flag, so they always enter and leave together.
    val editorOpen = model.editorState !is ObjectiveEditorState.Closed

    Box(Modifier.fillMaxSize().background(TeddTokens.bg)) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the list the height left above the bottom nav, and the 96dp bottom
            // padding leaves room under the last item for the add button.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(
                    bottom = 96.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The list scope is passed so the helper can emit items into this LazyColumn.
                ObjectivesListItems(model, filtered, searchOpen, onNavigate, repos, this)
            }
            // Bottom nav; the navigation bar inset is applied here.
            TeddBottomNav(current = Section.Objectives, onNavigate = onNavigate,
                modifier = Modifier.navigationBarsPadding())
        }

        // FAB — fixed bottom-right, opens blank editor sheet.
        FabAdd(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 88.dp),
            onClick = { model.openEditor() },
        )
        AnimatedVisibility(
            visible = editorOpen,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {

        }

        // Editor bottom sheet.
        AnimatedVisibility(
            visible = editorOpen,
            enter = slideInVertically(tween(280)) { editorSlideInOffset(it) },
            exit = slideOutVertically(tween(220)) { editorSlideOutOffset(it) },
        ) {
            EditorSheetContent(model = model, repos = repos, scope = this@AnimatedVisibility)
        }

        // Settings bottom sheet.
        val settingsVisible = isSettingsOpen(settingsOpen)
        AnimatedVisibility(
            visible = settingsVisible,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {

        }
        AnimatedVisibility(
            visible = settingsVisible,
            enter = slideInVertically(tween(280)) { settingsSlideInOffset(it) },
            exit = slideOutVertically(tween(220)) { settingsSlideOutOffset(it) },
        ) {
            // The state holder is passed rather than its value, so the sheet's writes reach
            // settingsVisible here.
            SettingsSheetContent(onNavigate, settingsOpen, this@AnimatedVisibility)
        }

        // Box draws later children on top, so dialogs and the snackbar are placed last to appear
        // above both sheets.
        ObjectivesDialogs(model, repos)

        TeddSnackbarHost(model.snackbar)
    }
}
