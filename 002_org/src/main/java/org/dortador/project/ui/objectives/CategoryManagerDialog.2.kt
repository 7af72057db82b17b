package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valriza.db.Category

import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddTokens

// One category row: a coloured icon square, the category name, and edit and delete buttons.
@Composable
private fun CategoryDisplayRow(category: Category, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Falls back to the lime accent when the stored colour can't be parsed.
    val color = runCatching { Color(parseHexColor(category.color)) }.getOrElse { TeddTokens.limeStrong }
    // Modifier order matters: the border is drawn before the padding, so it sits on the outer edge
    // and the content is inset 12 by 10 dp inside it.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The square is filled with the category colour at 15% alpha, with the icon drawn in the
        // full colour on top.
        Box(
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.rSm))
                .background(color.copy(alpha = 0.15f), RoundedCornerShape(TeddTokens.rSm)),
            contentAlignment = Alignment.Center
        ) { TeddIcon(category.icon, size = 14.dp, tint = color, strokeWidth = 2.dp) }
        // Weight 1 gives the name all width left after the fixed-size square and buttons, which
        // keeps both buttons at the end of the row.
        Text(category.name, modifier = Modifier.weight(1f), color = TeddTokens.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        TeddIconButton(onClick = onEdit, size = 28.dp) {
            // "Edit" and "Delete" are content descriptions for accessibility services, not visible
            // labels.
            Icon(TeddIcons.Pencil, "Edit", Modifier.size(12.dp), tint = TeddTokens.invertedText.copy(alpha = 0.75f))
        }
        TeddIconButton(onClick = onDelete, size = 28.dp) {
            Icon(TeddIcons.Trash, "Delete", Modifier.size(12.dp), tint = TeddTokens.accentRust.copy(alpha = 0.8f))
        }
    }
}
