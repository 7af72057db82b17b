/*
 * Builds a single ObjectivesModel outside the adaptive shell and hands it to whichever layout the
 * current window class selects, so both layouts share the same state.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.flow.flowOf
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section

/**
 * The Objectives feature: picks the compact or expanded layout for the current window class.
 * All state lives in [ObjectivesModel].
 */
@Composable
fun ObjectivesScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered without keys, so the model is created once per composition and later changes to
    // repos or onNavigate do not replace it.
    val model = remember { ObjectivesModel(repos, onNavigate) }

    // When the window class changes, only the branch below is recomposed and the same model
    // carries over.
    AdaptiveShell(modifier = modifier) { wc ->
        if (wc == WindowClass.Compact) {
            ObjectivesCompactLayout(model, repos, onNavigate)
        } else {
            // Only Expanded shows the sidebar; any other non-Compact class gets this layout
            // without it.
            ObjectivesExpandedLayout(model, repos, onNavigate, showSidebar = wc == WindowClass.Expanded)
        }
    }
}
