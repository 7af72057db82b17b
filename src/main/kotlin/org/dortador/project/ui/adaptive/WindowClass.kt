package org.dortador.project.ui.adaptive

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Adaptive width classes. Layout decisions are driven by these window-size classes.
 *
 * Breakpoints:
 *  - [Compact]  < 600.dp
 *  - [Medium]   < 1100.dp
 *  - [Expanded] >= 1100.dp
 */
enum class WindowClass {
    Compact, Medium, Expanded;

    companion object {
        val COMPACT_MAX = 600.dp
        val MEDIUM_MAX = 1100.dp

        /**
         * Upper bounds are exclusive, so exactly 600.dp counts as Medium and exactly 1100.dp as
         * Expanded.
         */
        fun of(width: Dp): WindowClass = when {
            width < COMPACT_MAX -> Compact
            width < MEDIUM_MAX -> Medium
            else -> Expanded
        }
    }
}

/** Width class of the nearest [WithWindowClass] above; Expanded when none (desktop window). */
val LocalWindowClass = compositionLocalOf { WindowClass.Expanded }

/**
 * Measures the width given to [modifier], derives its [WindowClass], provides it as
 * [LocalWindowClass] and hands it to [content], which picks its layout from it.
 */
@Composable
fun WithWindowClass(modifier: Modifier = Modifier, content: @Composable (WindowClass) -> Unit) {
    BoxWithConstraints(modifier) {
        val wc = WindowClass.of(maxWidth)
        CompositionLocalProvider(LocalWindowClass provides wc) { content(wc) }
    }
}

/** A screen's outer frame: fills the space it gets and lays out [content] by width class. */
@Composable
fun AdaptiveShell(modifier: Modifier = Modifier, content: @Composable (WindowClass) -> Unit) =
    WithWindowClass(modifier.fillMaxSize(), content)
