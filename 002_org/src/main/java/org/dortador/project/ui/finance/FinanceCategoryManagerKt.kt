package org.dortador.project.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Finance_category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Category manager panel: type switch, the categories of the chosen type and the button that creates one.
@Composable
private fun FinanceCategoryManagerContent(
    onClose: () -> Unit,
    typeState: MutableState<String>,
    visible: List<Finance_category>,
    scope: CoroutineScope,
    repos: TeddRepositories,
    editingState: MutableState<Finance_category?>,
    creatingState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.width(520.dp).heightIn(max = 640.dp).clip(RoundedCornerShape(TeddTokens.RXl)).background(TeddTokens.bg, RoundedCornerShape(TeddTokens.RXl)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Catégories", color = TeddTokens.ink, style = TeddType.title2)
                Text("Elles servent aux transactions et aux listes de dépenses.", color = TeddTokens.inkMuted, fontSize = 12.sp)
            }
            TeddIconButton(onClick = onClose, size = 30.dp) { TeddIcon(TeddIcons.X, null, 14.dp, TeddTokens.inkSoft) }
        }

        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)).padding(3.dp),
        ) {
            // The first value of each pair is the key compared with selectedType and passed to
            // setTypeKey. The second is only the label shown.
            listOf("expense" to "Dépenses", "income" to "Revenus").forEach { (k, label) ->
                val sel = selectedType(typeState) == k
                Box(
                    Modifier.weight(1f).height(32.dp).clip(RoundedCornerShape(TeddTokens.RSm))
                        .then(if (sel) Modifier.background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm)) else Modifier)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { setTypeKey(k, typeState) },
                    contentAlignment = Alignment.Center,
                ) { Text(label, color = if (sel) TeddTokens.ink else TeddTokens.inkMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // weight(1f) with verticalScroll lets only this list scroll inside the 640 dp height cap,
        // keeping the header, the type switch and the create button in view.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (visible.isEmpty()) Text("Aucune catégorie de ce type.", color = TeddTokens.inkMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
            visible.forEach { c ->
                val col = runCatching { parseFinHex(c.color) }.getOrElse { TeddTokens.limeStrong }
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm)).padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The tile uses the category color at 14% alpha and the icon uses it at full
                    // strength, so each tile is tinted with its own color.
                    Box(Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.RSm)).background(col.copy(alpha = 0.14f), RoundedCornerShape(TeddTokens.RSm)), contentAlignment = Alignment.Center) { TeddIcon(c.icon, null, 13.dp, col, 2.dp) }
                    Text(c.name, color = TeddTokens.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    TeddIconButton(onClick = { editCategory(c, editingState) }, size = 28.dp) { TeddIcon(TeddIcons.Pencil, null, 13.dp, TeddTokens.inkSoft, 1.6.dp) }
                    // Deletion runs as a coroutine in the caller's scope. The click returns at
                    // once, and this row stays until the caller passes a new visible list.
                    TeddIconButton(onClick = { scope.launch { deleteCategory(repos, c) } }, size = 28.dp) { TeddIcon(TeddIcons.Trash, null, 13.dp, TeddTokens.inkSoft) }
                }
            }
        }

        // This only sets the creating flag. Nothing is written to the repository here.
        TeddButton(text = "Nouvelle catégorie", icon = { TeddIcon(TeddIcons.Plus, null, 14.dp, TeddTokens.ink) }, onClick = { setCreating(creatingState, true) }, modifier = Modifier.fillMaxWidth(), kind = TeddButtonKind.Primary, size = TeddButtonSize.Md)
    }
}
