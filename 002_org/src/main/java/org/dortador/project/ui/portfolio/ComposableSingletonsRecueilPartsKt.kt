package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Shared icon lambdas used by the collection parts (list, edit and delete
 * buttons), all tinted with the muted ink token.
 */
object RecueilPartsSingletons {
    /**
     * Each JvmName string is this getter's binary name, so keep it unchanged when renaming the
     * property.
     */
    @get:JvmName("getLambda\$_1275981754\$shared")
    val listIcon: @Composable () -> Unit = {
        TeddIcon("list", size = 16.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$_2089278448\$shared")
    val editIcon1: @Composable () -> Unit = {
        TeddIcon("edit", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$_19353785\$shared")
    val trashIcon1: @Composable () -> Unit = {
        TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * Delete icons here come in 14.dp and 16.dp, so choose the property by size, not by its
     * number.
     */
    @get:JvmName("getLambda\$172663867\$shared")
    val trashIcon2: @Composable () -> Unit = {
        TeddIcon("trash", size = 16.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * This is the same icon as editIcon1, but a separate instance with its own getter.
     */
    @get:JvmName("getLambda\$799768893\$shared")
    val editIcon2: @Composable () -> Unit = {
        TeddIcon("edit", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$840581414\$shared")
    val trashIcon3: @Composable () -> Unit = {
        TeddIcon("trash", size = 14.dp, tint = TeddTokens.inkMuted)
    }
}
