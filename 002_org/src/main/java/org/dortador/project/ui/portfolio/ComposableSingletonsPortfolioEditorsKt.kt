package org.dortador.project.ui.portfolio

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Shared icon lambdas used by the portfolio editors (back chevron, add and
 * delete buttons), all tinted with the muted ink token.
 */
object PortfolioEditorsSingletons {
    /**
     * JvmName fixes this getter's JVM name. Changing it renames the method that Java or previously
     * compiled callers link to, so keep it even if the property is renamed.
     */
    @get:JvmName("getLambda\$_254176325\$shared")
    val backIcon: @Composable () -> Unit = {
        TeddIcon("chevron-left", size = 14.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$_1912585744\$shared")
    val plusIcon1: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$1659027586\$shared")
    val trashIcon1: @Composable () -> Unit = {
        TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$_1122359796\$shared")
    val plusIcon2: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$1974357937\$shared")
    val plusIcon3: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    @get:JvmName("getLambda\$923586544\$shared")
    val trashIcon2: @Composable () -> Unit = {
        TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * The identical plus lambdas stay separate properties, each exposed through its own getter
     * name.
     */
    @get:JvmName("getLambda\$_1530383411\$shared")
    val plusIcon4: @Composable () -> Unit = {
        TeddIcon("plus", size = 11.dp, tint = TeddTokens.inkMuted)
    }

    /**
     * Unlike the 13.dp delete icons above, this one is 12.dp.
     */
    @get:JvmName("getLambda\$969998616\$shared")
    val trashIcon3: @Composable () -> Unit = {
        TeddIcon("trash", size = 12.dp, tint = TeddTokens.inkMuted)
    }
}
