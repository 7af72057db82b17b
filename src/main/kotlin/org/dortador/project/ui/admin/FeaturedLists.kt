/*
 * Shows the admin card for the articles featured on the public home page and lets an administrator
 * reorder them, remove them or add more. The list comes from model.inHome, sorted by homeOrder,
 * and the header shows its size next to d.featuredTotal. Each row's menu calls model.moveFeatured
 * or model.setFeatured on the model. The add button sets a local picking flag, which opens
 * FeaturedPickDialog until its onClose clears the flag.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.server.ServerPublication
import org.dortador.project.ui.TeddBadge
import org.dortador.project.ui.TeddBadgeTone
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButtonVariant
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddCardTone
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconName
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTableText
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu

@Composable private fun FeaturedLists(model: AdminModel) {

    val colors = MaterialTheme.colorScheme
    val d = rememberDims()
    // The flag is kept across recompositions by remember. Only the add button sets it, and only
    // the dialog's onClose clears it.
    var picking by remember { mutableStateOf(false) }
    // The list is sorted again on every recomposition, and each item's position in it sets both
    // its displayed rank and which move actions it gets. For example, homeOrder values 5, 2 and 9
    // are shown in the order 2, 5, 9, with ranks 1, 2 and 3.
    val chosen = model.inHome.sortedBy { it.homeOrder }
    Card(colors = CardDefaults.cardColors(containerColor = colors.surface.copy(alpha = 0.7f), contentColor = colors.onSurface), border = BorderStroke(1.dp, colors.outlineVariant), modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The count is only displayed here and is not checked against the total, so nothing in
        // this card stops the size from going past d.featuredTotal.
        Text("À la Une sur l’accueil · ${chosen.size} / ${d.featuredTotal}", color = Color(0xFF78350F), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
        if (chosen.isEmpty()) EmptyState(title = "Aucun article à la une", desc = "L’accueil public restera vide tant que vous n’en choisissez pas.")
        // One card per featured article: rank, title, language and site line, offline tag, move or remove menu
        else Column { chosen.forEachIndexed { index, p -> TeddCard { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
            // The rank is index + 1, so indices 0 to 2 (ranks 1 to 3) are drawn in the strong lime
            // colour and all later ranks in the subtle ink colour.
            Text((index + 1).toString(), color = if (index < 3) TeddTokens.limeStrong else TeddTokens.inkSubtle, style = TeddType.monoSm)
            Column(Modifier.weight(1f)) {
                Text(p.title, color = TeddTokens.ink, style = TeddType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The language code is shown in upper case next to sitePath(p). Both text lines
                // are cut to a single line with an ellipsis so the row keeps one height.
                Text("${p.lang.uppercase()} · ${sitePath(p)}", color = TeddTokens.inkMuted, style = TeddType.monoSm.copy(fontSize = 11.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Articles that are not online stay in the list and keep their rank, but they get a
            // tag.
            if (!p.online) TeddTag("Pas en ligne")
            // listOfNotNull drops the null entries, so the first row has no "Monter" and the last
            // row has no "Descendre". A single featured article therefore offers only removal. The
            // moves pass offsets of -1 and 1 to moveFeatured.
            ProjectMoreMenu(listOfNotNull(
                if (index > 0) MenuAction("Monter", "arrow-up", { model.moveFeatured(p, -1) }) else null,
                if (index < chosen.lastIndex) MenuAction("Descendre", "arrow-down", { model.moveFeatured(p, 1) }) else null,
                MenuAction("Retirer de l'accueil", "x", { model.setFeatured(p, false) }),
            ))
        } } } }
        Button(onClick = { picking = true }, colors = ButtonDefaults.buttonColors(containerColor = colors.primaryContainer, contentColor = colors.onPrimaryContainer), shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) { TeddIcon(TeddIconName.Plus, 14.dp, Color.Unspecified); Spacer(Modifier.width(6.dp)); Text("Ajouter depuis le bassin", fontSize = 12.sp) }
    } }
    // The dialog is declared after the card, at the function's top level, so it appears only while
    // picking is true.
    if (picking) FeaturedPickDialog(model, onClose = { picking = false })
}
