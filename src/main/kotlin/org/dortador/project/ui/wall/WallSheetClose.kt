package org.dortador.project.ui.wall

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates the sheet [progress] down to 0, then runs [then] and finally [onClosed].
 * Call from a coroutine scope.
 */
suspend fun closeWallSheet(
    progress: Animatable<Float, AnimationVector1D>,
    then: () -> Unit,
    onClosed: () -> Unit,
) {
    // Suspends for the 200 ms close; if cancelled here, neither callback runs.
    progress.animateTo(0f, tween(200))
    // Runs before onClosed, once the sheet is fully closed.
    then()
    onClosed()
}
