package org.dortador.project.ui.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

@Composable
private fun ProjectsCompactNoColumn(modifier: Modifier, onCreate: () -> Unit) = EmptyBlock(
    modifier = modifier,
    title = "Aucune colonne",
    body = "Crée une première colonne.",
    button = "Nouvelle colonne",
    onClick = onCreate,
)

/**
 * Without organizations the text asks for an organization first, yet the same onCreate runs in
 * both cases, so the caller must decide what gets created.
 */
@Composable
private fun ProjectsCompactEmpty(
    modifier: Modifier,
    hasOrganizations: Boolean,
    onCreate: () -> Unit,
) = EmptyBlock(
    modifier = modifier,
    title = "Aucun projet",
    body = if (hasOrganizations) "Crée ton premier projet." else "Crée d'abord une organisation, puis un projet.",
    button = if (hasOrganizations) "Nouveau projet" else "Nouvelle organisation",
    onClick = onCreate,
)

/**
 * Shared empty-state layout with an icon tile, title, body and one primary button, all centred
 * horizontally.
 */
@Composable
private fun EmptyBlock(
    modifier: Modifier,
    title: String,
    body: String,
    button: String,
    onClick: () -> Unit,
) {
    // fillMaxWidth comes before padding, so the 28.dp inset sits inside the full width instead of
    // adding to it.
    Column(
        modifier = modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip and background use the same rMd shape, so the lime fill matches the clipped corners
        // of the 56.dp tile.
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(TeddTokens.rMd)).background(TeddTokens.limeSoft, RoundedCornerShape(TeddTokens.rMd)),
            contentAlignment = Alignment.Center,
        ) {
            TeddIcon("grid", tint = TeddTokens.limeStrong, size = 28.dp)
        }
        Spacer(Modifier.height(14.dp))
        Text(title, color = TeddTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = TeddTokens.inkMuted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        TeddButton(text = button, onClick = onClick, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md) {
            TeddIcon("plus", tint = TeddTokens.ink, size = 16.dp)
        }
    }
}
