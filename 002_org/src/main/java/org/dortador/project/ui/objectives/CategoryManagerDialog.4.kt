package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddTokens

// Lays out the name, colour and icon inputs of the category form.
@Composable
private fun CategoryFormFields(
    name: String,
    color: String,
    icon: String,
    onNameChange: (String) -> Unit,
    onColorChange: (String) -> Unit,
    onIconChange: (String) -> Unit,
) {
    // The 10.dp spacing separates the name field, the color picker and the icon picker.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Name
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(TeddTokens.rSm))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder only shows while name is empty. It is drawn before inner(), so the
            // cursor and typed text sit on top of it.
            BasicTextField(
                value         = name,
                onValueChange = onNameChange,
                singleLine    = true,
                textStyle     = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
                cursorBrush   = SolidColor(TeddTokens.limeStrong),
                decorationBox = { inner ->
                    if (name.isEmpty())
                        Text("Nom de la catégorie", color = TeddTokens.inkMuted, fontSize = 13.sp)
                    inner()
                }
            )
        }

        // Couleur
        Column {
            Text("Couleur", color = TeddTokens.inkMuted, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            // FlowRow wraps the 22.dp swatches onto new lines, with 6.dp gaps both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement   = Arrangement.spacedBy(6.dp)
            ) {
                // Selection is an exact, case-sensitive string match on hex. A color that is not
                // in CATEGORY_COLORS leaves no swatch outlined.
                CATEGORY_COLORS.forEach { c ->
                    val isSelected = c.hex == color
                    // Clipping before background and clickable keeps the fill and the press ripple
                    // inside the circle. Unselected swatches get a transparent border, so both
                    // states are drawn with the same modifier chain.
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(c.color, CircleShape)
                            .border(
                                width = 2.dp,
                                color = if (isSelected) TeddTokens.ink else Color.Transparent,
                                shape = CircleShape
                            )
                            .clickable { onColorChange(c.hex) }
                    )
                }
            }
        }

        // Icône
        Column {
            Text("Icône", color = TeddTokens.inkMuted, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement   = Arrangement.spacedBy(6.dp)
            ) {
                // Every tile draws the same Category glyph. The id only serves as the selection
                // key and the content description.
                CATEGORY_ICONS.forEach { id ->
                    val isSelected = id == icon
                    // color must be a string android.graphics.Color.parseColor accepts, such as
                    // "#RRGGBB", or drawing a selected tile throws IllegalArgumentException. It is
                    // parsed three times, at 0.18 alpha for the fill, 0.6 for the border and full
                    // for the tint.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (isSelected) Color(android.graphics.Color.parseColor(color)).copy(alpha = 0.18f)
                                else TeddTokens.bg,
                                RoundedCornerShape(6.dp)
                            )
                            .border(
                                width = 1.5.dp,
                                color = if (isSelected) Color(android.graphics.Color.parseColor(color)).copy(alpha = 0.6f)
                                        else TeddTokens.line,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .clickable { onIconChange(id) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Preview rendu
                        Icon(
                            imageVector        = Icons.Default.Category,
                            contentDescription = id,
                            modifier           = Modifier.size(13.dp),
                            tint               = if (isSelected) Color(android.graphics.Color.parseColor(color)) else TeddTokens.inkMuted
                        )
                    }
                }
            }
        }
    }
}
