/*
 * Draws one language slot of a role as a card. The card is labelled by language, and its tone
 * depends on whether a page exists. Its trailing slot and body are handed to RoleSlotTrailing and
 * RoleSlotContent. The page, the other publication and the admin model pass straight through to
 * those helpers, which decide what the slot shows and does.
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

/**
 * page may be null. That null both picks the card tone and is forwarded unchanged to the trailing
 * slot and the body, so both helpers must accept a missing page. The modifier goes to the card
 * alone, so the caller sets the card's size and placement.
 */
@Composable
private fun RoleSlot(model: AdminModel, role: String, lang: String, page: ServerPublication?, other: ServerPublication?, modifier: Modifier) {
    // Any language other than "en" is labelled Français.
    val label = if (lang == "en") "English" else "Français"
    // The card is drawn sunken when this language has no page.
    TeddCard(
        modifier = modifier,
        contentPadding = PaddingValues(TeddSpace.S5),
        tone = if (page == null) TeddCardTone.Sunken else TeddCardTone.Default,
        label = label,
        trailing = { RoleSlotTrailing(page) },
    ) {
        // The helper takes its arguments in a different order from RoleSlot's own parameters. lang
        // and role are both Strings, so swapping them would still compile; the order must follow
        // RoleSlotContent's declaration.
        RoleSlotContent(page, model, other, lang, role)
    }
}
