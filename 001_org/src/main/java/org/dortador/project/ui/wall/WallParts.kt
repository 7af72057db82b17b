package org.dortador.project.ui.wall

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valriza.db.Wall_card
import org.dortador.project.ui.TeddType

// Picks the text style for a wall card's body,
// choosing among the quote, title and body styles by card kind and text length.
@Composable
fun wallBodyStyle(card: Wall_card): TextStyle {
    val quote = card.kind == "quote"
    // Counts UTF-16 units, not visible characters.
    val length = card.body.length
    // Order matters: each bound catches what shorter ones missed, so a 100-character quote gets
    // title2 and a 200-character one bodyLg.
    return when {
        quote && length <= 70 -> TeddType.quote.copy(fontSize = 24.sp, lineHeight = 31.sp)
        quote && length <= 180 -> TeddType.title2.copy(fontWeight = FontWeight(500))
        quote -> TeddType.bodyLg
        length <= 70 -> TeddType.bodyLg.copy(fontWeight = FontWeight(520))
        else -> TeddType.body
    }
}
