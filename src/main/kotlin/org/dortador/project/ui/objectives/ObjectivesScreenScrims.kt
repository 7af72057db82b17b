/*
 * Holds two reassignable overlay composables for the objectives screen.
 */
package org.dortador.project.ui.objectives

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object ObjectivesScreenScrims {
    // Full-size translucent black scrim shown inside an AnimatedVisibility
    @JvmField
    internal var editorScrim: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35F)))
    }
    /**
     * This has the same 35%-alpha black full-size box as editorScrim, but it is a separate field,
     * so the two can be replaced independently.
     */
    @JvmField
    internal var settingsScrim: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35F)))
    }
}
