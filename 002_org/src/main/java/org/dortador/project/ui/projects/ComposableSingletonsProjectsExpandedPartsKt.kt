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

/**
 * Each property holds one shared lambda instance. The bodies capture nothing, so the same instance
 * can be reused on every recomposition instead of being rebuilt.
 */
internal object `ComposableSingletons$ProjectsExpandedPartsKt` {
    /**
     * This key is repeated in traceEventStart below. Keep the two equal so trace events map back
     * to this group.
     */
    internal val `lambda$-478196978` = composableLambdaInstance(
        -478196978,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C350@15879L8,350@15822L66:ProjectsExpandedParts.kt#4m190p")
        // The body runs unless the low two bits of the flags equal 0b10, and bit 0 is passed
        // along. When it is skipped, skipToGroupEnd keeps the icon emitted earlier.
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)
        ) {
            // Start and end are gated by the same check so they stay paired. A return placed
            // between them would leave an event open.
            if (isTraceInProgress()) {
                traceEventStart(
                    -478196978, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsExpandedPartsKt.lambda\$-478196978.<anonymous> (ProjectsExpandedParts.kt:350)"
                )
            }
            // Modifier and stroke width fall back to their defaults (mask 18)
            TeddIcon("plus", null, 14.dp, TeddTokens.inkMuted, 0.dp, composer, 390, 18)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else
            composer.skipToGroupEnd()
    }

    internal val `lambda$-418654916` = composableLambdaInstance(
        -418654916,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C575@26200L8,575@26143L66:ProjectsExpandedParts.kt#4m190p")
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -418654916, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsExpandedPartsKt.lambda\$-418654916.<anonymous> (ProjectsExpandedParts.kt:575)"
                )
            }
            // Mask 18 is 2 + 16, which marks the modifier and strokeWidth arguments as defaulted.
            // The null and 0.dp passed here are therefore ignored.
            TeddIcon("more", null, 16.dp, TeddTokens.inkMuted, 0.dp, composer, 390, 18)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else
            composer.skipToGroupEnd()
    }

    internal val `lambda$-1993511637` = composableLambdaInstance(
        -1993511637,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C1035@46906L8,1035@46848L67:ProjectsExpandedParts.kt#4m190p")
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1993511637, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsExpandedPartsKt.lambda\$-1993511637.<anonymous> (ProjectsExpandedParts.kt:1035)"
                )
            }
            TeddIcon("focus", null, 14.dp, TeddTokens.inkMuted, 0.dp, composer, 390, 18)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else
            composer.skipToGroupEnd()
    }

    internal val `lambda$1948411144` = composableLambdaInstance(
        1948411144,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C1303@61112L8,1303@61054L67:ProjectsExpandedParts.kt#4m190p")
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1948411144, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsExpandedPartsKt.lambda\$1948411144.<anonymous> (ProjectsExpandedParts.kt:1303)"
                )
            }
            // Same body as the earlier focus icon but with its own key, because each property is a
            // separate group.
            TeddIcon("focus", null, 14.dp, TeddTokens.inkMuted, 0.dp, composer, 390, 18)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else
            composer.skipToGroupEnd()
    }

    internal val `lambda$-1414699790` = composableLambdaInstance(
        -1414699790,
        false
    ) { composer: Composer?, it: Int ->
        composer as Composer
        sourceInformation(composer, "C1450@67182L8,1450@67128L63:ProjectsExpandedParts.kt#4m190p")
        if (composer.shouldExecute((it and 0b11) != 0b10, it and 0b1)
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1414699790, it, -1,
                    "org.dortador.project.ui.projects.ComposableSingletons\$ProjectsExpandedPartsKt.lambda\$-1414699790.<anonymous> (ProjectsExpandedParts.kt:1450)"
                )
            }
            TeddIcon("x", null, 16.dp, TeddTokens.inkMuted, 0.dp, composer, 390, 18)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else
            composer.skipToGroupEnd()
    }
}
