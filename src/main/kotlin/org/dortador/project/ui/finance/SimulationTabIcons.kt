/*
 * Groups stateless composable icon lambdas, each drawn by TeddIcon with the muted ink tint.
 */
package org.dortador.project.ui.finance

import androidx.compose.runtime.Composable
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import androidx.compose.ui.unit.dp

object SimulationTabIcons {
    val addIcon: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "plus",
            size = 14.dp,
            tint = TeddTokens.inkMuted
        )
    }

    /**
     * The two "more" lambdas differ only in size, 16.dp versus 14.dp, and the number at the end of
     * each name gives that size.
     */
    val moreIcon16: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "more",
            size = 16.dp,
            tint = TeddTokens.inkMuted
        )
    }

    val moreIcon14: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "more",
            size = 14.dp,
            tint = TeddTokens.inkMuted
        )
    }
}
