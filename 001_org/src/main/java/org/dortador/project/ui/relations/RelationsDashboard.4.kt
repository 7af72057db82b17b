package org.dortador.project.ui.relations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Placeholder shown when there are no relations yet, with a button to add a person.
@Composable
private fun EmptyRelations(ctx: RelCtx) {
    // Fills the area so the content sits centred in the empty list.
    Box(Modifier.fillMaxSize().padding(TeddSpace.S8), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3), horizontalAlignment = Alignment.CenterHorizontally) {
            TeddIcon("users", size = 30.dp, tint = TeddTokens.inkSubtle)
            Text("Personne pour l'instant", color = TeddTokens.ink, style = TeddType.title2)
            // The fixed 420dp width wraps this long text into a centred block; on narrower screens
            // the parent's constraints still cap it, so it does not overflow.
            Text("Ajoute les personnes qui comptent. Chaque appel, chaque service, chaque moment passé ensemble fera monter la note de la relation ; le silence la fera baisser.",
                color = TeddTokens.inkMuted, style = TeddType.body, textAlign = TextAlign.Center,
                modifier = Modifier.width(420.dp))
            // The sheet is opened through ctx, so this placeholder keeps no state of its own.
            RelPill("Ajouter une personne", primary = true, trailingIcon = "plus", onClick = { ctx.show(RelSheetTarget.Person(null)) })
        }
    }
}
