package org.dortador.project.ui.projects

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

internal object `ComposableSingletons$ProjectsScreenKt` {
    /**
     * Unlike the muted icons, this one uses the onAction tint and an explicit stroke width.
     */
    internal val `lambda$-787224091` = composableLambdaInstance(
        -787224091,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C421@22339L8,421@22282L88:ProjectsScreen.kt#4m190p")
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -787224091, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsScreenKt.lambda\$-787224091.<anonymous> (ProjectsScreen.kt:421)"
                )
            }
            // defaultsChanged = 2 marks only modifier as defaulted, so the 2.2dp stroke is used
            // rather than the default.
            TeddIcon(
                name = "plus",
                modifier = null,
                size = 14.dp,
                tint = TeddTokens.onAction,
                strokeWidth = 2.2f.dp,
                composer = composer,
                changed = 24966,
                defaultsChanged = 2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
