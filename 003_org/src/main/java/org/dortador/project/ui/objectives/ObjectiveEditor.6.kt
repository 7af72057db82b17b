package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Skill
import org.dortador.project.ui.Radius
import org.dortador.project.ui.Space
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIcons
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// The micro-task drafts editor, with its empty-title hint, and the skill chips of the
// objective editor. parseHexColor is declared elsewhere in this file.
@Composable
private fun MicroTasksEditor(drafts: List<MicroTaskDraft>, onChange: (List<MicroTaskDraft>) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Actions ", style = TeddType.labelStrong)
            Text("(optionnel, mais ça aide à commencer)", color = TeddTokens.inkSubtle, style = TeddType.labelSmall)
        }
        drafts.forEachIndexed { idx, d ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                // A plain outlined circle with no click handler, so it does not toggle anything.
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, TeddTokens.border, CircleShape)
                )
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = d.title,
                        onValueChange = { v ->
                            onChange(drafts.mapIndexed { i, x -> if (i == idx) x.copy(title = v) else x })
                        },
                        singleLine = true,
                        textStyle = TextStyle(color = TeddTokens.ink, fontSize = 14.sp),
                        cursorBrush = SolidColor(TeddTokens.teddMain),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            // Placeholder while the title is still empty
                            if (d.title.isEmpty()) Text("Un premier pas de 5 à 10 minutes…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                // Shared setter so the minutes field writes back through the same index-based
                // replacement as the title.
                val onMinutes: (Int?) -> Unit = { m ->
                    onChange(drafts.mapIndexed { i, x -> if (i == idx) x.copy(minutes = m) else x })
                }
                BasicTextField(
                    value = d.minutes?.toString() ?: "",
                    onValueChange = { v ->
                        onMinutes(if (v.isEmpty()) null else v.filter { c -> c.isDigit() }.take(3).toIntOrNull())
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = TeddTokens.inkMuted, fontSize = 12.sp, textAlign = TextAlign.Right),
                    modifier = Modifier.width(44.dp),
                )
                Text("min", color = TeddTokens.inkSubtle, style = TeddType.labelSmall)
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .clickable { onChange(drafts.filterIndexed { i, _ -> i != idx }) },
                    contentAlignment = Alignment.Center,
                ) {
                    TeddIcon(TeddIcons.Sym.X, size = 12.dp, tint = TeddTokens.inkSubtle, strokeWidth = 2.4.dp)
                }
            }
        }
        Row(
            Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(Radius.rMd))
                .clickable { onChange(drafts + MicroTaskDraft()) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TeddIcon(TeddIcons.Sym.Plus, size = 14.dp, tint = TeddTokens.teddMain, strokeWidth = 2.4.dp)
            Text("Ajouter une action", color = TeddTokens.teddMain, style = TeddType.label, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun EditorSkillSelect(
    skills: List<Skill>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // With no skills the selector renders nothing at all, not even the top padding.
    if (skills.isEmpty()) return
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s2),
        verticalArrangement = Arrangement.spacedBy(Space.s2),
    ) {
        skills.forEach { sk ->
            val selected = sk.id == selectedId
            // Falls back to the lime accent when the skill color can't be parsed
            val c = runCatching { Color(parseHexColor(sk.color)) }.getOrElse { TeddTokens.limeStrong }
            Row(
                Modifier
                    .clip(RoundedCornerShape(TeddTokens.rFull))
                    .background(if (selected) c.copy(alpha = 0.12f) else TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.rFull))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(sk.id) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TeddIcon(sk.icon, size = 12.dp, tint = if (selected) c else TeddTokens.inkMuted, strokeWidth = 2.dp)
                Text(sk.name, color = if (selected) c else TeddTokens.ink, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
            }
        }
    }
}
