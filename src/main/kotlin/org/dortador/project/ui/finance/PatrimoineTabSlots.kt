/*
 * Holds ready-made composable lambdas for slot parameters: four small icons and the body of the
 * empty-assets card. Each one draws with TeddIcon or Text using the shared TeddTokens colors and
 * TeddType styles, and keeps no state of its own.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

object PatrimoineTabSlots {
    val addAssetIcon: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "plus",
            size = 12.dp,
            tint = TeddTokens.ink
        )
    }

    /**
     * Its ColumnScope receiver means it can only be invoked inside a Column, which stacks the
     * heading above the body text.
     */
    val emptyAssetsCard: @Composable ColumnScope.() -> Unit = @Composable {
        Text(text = "Aucun bien déclaré", color = TeddTokens.ink, style = TeddType.heading)
        // The 8.dp top padding is the only spacing between the two texts.
        Text(text = "Une maison, un terrain, de l'or, un portefeuille : ces choses ont une valeur qui change, pas un solde qui bouge à chaque dépense. Déclare-les ici et constate leur valeur quand tu la connais.", modifier = Modifier.padding(top = 8.dp), color = TeddTokens.inkMuted, style = TeddType.bodyLg)
    }

    /**
     * Unlike the edit and delete icons, this one uses the lime tint and an explicit 2.dp stroke.
     */
    val valueAssetIcon: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "arrow-up",
            size = 13.dp,
            tint = TeddTokens.limeStrong,
            strokeWidth = 2.dp
        )
    }

    val editAssetIcon: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "edit",
            size = 13.dp,
            tint = TeddTokens.inkMuted
        )
    }

    val deleteAssetIcon: @Composable () -> Unit = @Composable {
        TeddIcon(
            name = "trash",
            size = 13.dp,
            tint = TeddTokens.inkMuted
        )
    }
}
