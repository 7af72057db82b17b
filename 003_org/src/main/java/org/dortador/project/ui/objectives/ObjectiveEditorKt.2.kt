package org.dortador.project.ui.objectives

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import org.dortador.project.ui.TeddTokens

/**
 * Chips for every category; tapping one picks it.
 */
@Composable
private fun EditorCategorySelect(
    categories: List<Category>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Catégorie",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = TeddTokens.inkMuted,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // If selectedId matches no category, no chip shows as selected.
            categories.forEach { c ->
                FilterChip(
                    selected = c.id == selectedId,
                    onClick = { onSelect(c.id) },
                    label = { Text(c.name, maxLines = 1) },
                )
            }
        }
    }
}

private fun parseHexColor(hex: String): Long {
    val clean = hex.trimStart('#')
    // Throws NumberFormatException on non-hex or empty input; for example, "#3A7BD5" becomes
    // 0x3A7BD5 here and 0xFF3A7BD5 after the alpha is added.
    val value = clean.toLong(16)
    // Force full alpha on the parsed RGB value (ARGB encoding for Compose)
    return 0xFF000000L or value
}

/**
 * Loose validation of a yyyy-MM-dd date string.
 */
private val DateRegex = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Returns an error message when the string is not a valid yyyy-MM-dd date, or null when it
 * is valid or blank.
 */
fun validateDate(value: String): String? {
    // A blank value means no date was entered, which is not an error.
    if (value.isBlank()) return null
    // matches() requires the whole trimmed string to fit, so surrounding spaces are accepted but
    // extra characters are not.
    if (!DateRegex.matches(value.trim())) {
        return "Format attendu : AAAA-MM-JJ"
    }
    // The regex match guarantees three parts of 4, 2 and 2 digits, so indexing 1 and 2 cannot go
    // out of bounds.
    val parts = value.trim().split("-")
    val month = parts[1].toIntOrNull() ?: return "Mois invalide."
    val day = parts[2].toIntOrNull() ?: return "Jour invalide."
    if (month !in 1..12) return "Mois invalide (1-12)."
    if (day !in 1..31) return "Jour invalide (1-31)."
    return null
}
