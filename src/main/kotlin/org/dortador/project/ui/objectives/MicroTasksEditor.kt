/*
 * Renders an editable list of micro-task drafts without holding any state of its own. The caller
 * owns the list and receives every edit through onChange. Each action (add, rename, change
 * duration, delete) builds a new list from the current drafts and hands it back, so a change shows
 * only once the caller passes the updated list in on the next composition. Each card's callbacks
 * capture its position and the list it was composed with.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddDurationChips
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens

/**
 * Éditeur de la décomposition en micro-tâches : en-tête, bouton d'ajout et une carte par brouillon.
 */
@Composable
private fun MicroTasksEditor(drafts: List<MicroTaskDraft>, onChange: (List<MicroTaskDraft>) -> Unit) {
    Column {
        // Header row: weight gives the text column the remaining width, leaving the add button at
        // its natural size on the right.
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("DÉCOMPOSITION PROPOSÉE",
                    color = TeddTokens.inkMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp)
                Text("Le premier pas, jamais la montagne : des micro-tâches de 5 à 10 minutes.",
                    color = TeddTokens.inkMuted, fontSize = 11.sp)
            }
            // Appends a draft with an empty title and 10 minutes at the end; with two drafts, the
            // new one lands at index 2.
            TeddButton("Ajouter", { onChange(drafts + MicroTaskDraft("", 10)) },
                icon = { Plus(12.dp) }, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cards are emitted in list order with no key, so their identity follows position:
            // removing index 1 from three drafts makes the former index 2 render in the second
            // slot.
            drafts.forEachIndexed { idx, d ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Checkbox (aperçu, non interactive dans l'éditeur)
                        Box(
                            Modifier.size(18.dp).clip(RoundedCornerShape(TeddTokens.rXs))
                                .border(1.5.dp, TeddTokens.inkSubtle, RoundedCornerShape(TeddTokens.rXs)),
                        )
                        // The fixed 30 dp box centers the single-line field vertically at its
                        // start edge, whatever the title length.
                        Box(Modifier.weight(1f).height(30.dp), contentAlignment = Alignment.CenterStart) {
                            // decorationBox draws only the inner field, so there is no placeholder
                            // or frame and an empty title shows as blank space. An edit copies the
                            // list and replaces only the draft at idx, keeping its minutes, so the
                            // list passed in is left unchanged.
                            BasicTextField(
                                value = d.title,
                                onValueChange = { v ->
                                    val newList = drafts.toMutableList()
                                    newList[idx] = newList[idx].copy(title = v)
                                    onChange(newList)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = TeddTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                                singleLine = true,
                                cursorBrush = SolidColor(TeddTokens.limeStrong),
                                decorationBox = { inner -> inner() },
                            )
                        }
                        // Deletion keeps every draft whose index differs from idx; for [a, b, c]
                        // and idx 0 the caller receives [b, c].
                        TeddIconButton(
                            onClick = { onChange(drafts.filterIndexed { i, _ -> i != idx }) },
                            icon = { Trash(13.dp) },
                            size = 28.dp,
                        )
                    }
                    // Uses the same copy-and-replace step as the title but changes only minutes.
                    // The 26 dp start padding equals the 18 dp checkbox plus the 8 dp row spacing,
                    // so the chips line up under the title text.
                    TeddDurationChips(
                        value = d.minutes,
                        onChange = { m -> val newList = drafts.toMutableList(); newList[idx] = newList[idx].copy(minutes = m); onChange(newList) },
                        margin = Modifier.padding(start = 26.dp),
                    )
                }
            }
        }
    }
}
