package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens

/**
 * Shows one language's publication in a sunken card, handing the other publication and the group
 * title through to PersonaCell unchanged.
 */
@Composable
private fun LangCell(
    model: AdminModel,
    kind: String,
    lang: String,
    p: ServerPublication,
    other: ServerPublication,
    groupTitle: String,
    modifier: Modifier,
) {
    // S3 padding on both axes gives an even inset inside the small-radius card.
    TeddCard(
        modifier = modifier,
        shape = RoundedCornerShape(TeddTokens.RSm),
        padding = PaddingValues(horizontal = TeddSpace.S3, vertical = TeddSpace.S3),
        tone = TeddCardTone.Sunken,
    ) { PersonaCell(model, lang, p, other, groupTitle) }
}
