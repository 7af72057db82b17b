package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_category
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Side-panel content of the category form: name, type, colour and icon fields, then the action buttons.
@Composable
private fun CategoryFormBody(
    existing: Finance_category?,
    nameState: MutableState<String>,
    typeState: MutableState<String>,
    colorState: MutableState<String>,
    iconState: MutableState<String>,
    onClose: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
) {
    // Reading through delegates subscribes this body to the four states, so edits made by the
    // helpers recompose the form.
    val name by nameState
    val type by typeState
    val color by colorState
    val icon by iconState
    Column(
        modifier =
            Modifier
                .width(TeddSize.sidePanel)
                .clip(RoundedCornerShape(TeddTokens.rXl))
                .background(TeddTokens.bg, RoundedCornerShape(TeddTokens.rXl))
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A null existing means create mode. It also picks the label of the primary button.
        Text(
            if (existing == null) "Nouvelle catégorie" else "Modifier la catégorie",
            color = TeddTokens.ink,
            style = TeddType.title2,
        )
        Column {
            Text(
                "NOM",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(TeddTokens.rSm))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rSm))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicTextField(
                    value = name,
                    onValueChange = { categoryFormNameChanged(nameState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    decorationBox = { inner -> CategoryFormNameDecoration(nameState, inner) },
                )
            }
        }
        Column {
            Text(
                "TYPE",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("expense" to "Dépense", "income" to "Revenu").forEach { (key, label) ->
                    val on = type == key
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(TeddTokens.rFull))
                            .background(
                                if (on) TeddTokens.limeStrong else TeddTokens.surfaceSunken,
                                RoundedCornerShape(TeddTokens.rFull),
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { categoryFormSelectType(key, typeState) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(
                            label,
                            color = if (on) TeddTokens.onAction else TeddTokens.ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        Column {
            Text(
                "COULEUR",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The FlowRow scope is passed on so the helper can emit chips straight into this
                // wrapping row.
                CategoryFormColorOptions(colorState, this)
            }
        }
        Column {
            Text(
                "ICÔNE",
                style = TeddType.overline,
                color = TeddTokens.inkMuted,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                CategoryFormIconOptions(iconState, this)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weighted spacer takes all spare width, pushing both buttons to the right edge.
            Spacer(Modifier.weight(1f))
            TeddButton("Annuler", onClick = onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
            // The save callback receives the trimmed name, the type key, then icon before colour,
            // which is not the order of the state parameters. The button stays disabled while the
            // name is empty or only whitespace.
            TeddButton(
                if (existing == null) "Créer" else "Enregistrer",
                onClick = {
                    onSave(
                        name.trim(),
                        type,
                        icon,
                        color,
                    )
                },
                kind = TeddButtonKind.Primary,
                size = TeddButtonSize.Md,
                enabled = name.isNotBlank(),
            )
        }
    }
}
