/*
 * Holds eight 11.dp icon lambdas, each calling TeddIcon with a name, a TeddTokens colour and a
 * fifth dp argument; most share inkMuted and 2.dp.
 */
package org.dortador.project.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

// Shared icon content used by the focus v2 helpers.
object FocusV2HelpersIcons {
    val arrowRightIcon: @Composable () -> Unit = {
        TeddIcon("arrow-right", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    val arrowLeftIcon: @Composable () -> Unit = {
        TeddIcon("arrow-left", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    val editIcon: @Composable () -> Unit = {
        TeddIcon("edit", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    val plusIcon: @Composable () -> Unit = {
        TeddIcon("plus", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    /**
     * Passes exactly the same arguments as arrowRightIcon, so both draw the same icon.
     */
    val arrowRightIcon2: @Composable () -> Unit = {
        TeddIcon("arrow-right", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    val noteIcon: @Composable () -> Unit = {
        TeddIcon("note", Modifier, 11.dp, TeddTokens.inkMuted, 2.dp)
    }

    /**
     * Only lambda here tinted with the danger token instead of inkMuted.
     */
    val trashIcon: @Composable () -> Unit = {
        TeddIcon("trash", Modifier, 11.dp, TeddTokens.danger, 2.dp)
    }

    /**
     * Alone here in passing 2.4.dp as the fifth argument instead of 2.dp.
     */
    val arrowIcon: @Composable () -> Unit = {
        TeddIcon("arrow", Modifier, 11.dp, TeddTokens.inkMuted, 2.4.dp)
    }
}
