package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.repo.CategoryRepository
import org.dortador.project.ui.TeddTokens

private val CategoryColorPalette = listOf(
    "#D6F545", // lime
    "#A8DEB0", // green
    "#A8C8DE", // sky
    "#E0B0F5", // magenta
    "#F5B544", // amber
    "#FFB3C6", // rose
    "#FFA726",
    "#26C6DA",
    "#9CCC65", // soft green
    "#EF9A9A", // soft pink
    "#CE93D8", // soft purple
    "#B0BEC5"  // neutral
)

private fun Modifier.heightForDialog(): Modifier = this.then(Modifier.height(620.dp))

// Turns "#RRGGBB" into an opaque ARGB value.
private fun parseHexColor(hex: String): Long {
    val h = hex.trimStart('#')
    val argb = 0xFF000000L or h.toLong(16)
    return argb
}

// ─── Catégorie ligne ──────────────────────────────────────────────────────────

@Composable
private fun categoryNameFieldSlot(
    categoryName: String,
    innerInput: @Composable () -> Unit,
) {
    if (categoryName.isEmpty()) {
        Text("Nom de la catégorie", fontSize = 13.sp, color = TeddTokens.inkSubtle)
    }
    innerInput()
}

private fun saveEdit(
    scope: CoroutineScope,
    editingName: MutableState<String>,
    repository: CategoryRepository,
    category: Category,
    editingColor: MutableState<String>,
    editingIcon: MutableState<String>,
    editingId: MutableState<String?>,
) {
    val trimmed = editingName.value.trim()
    // A blank name saves nothing, but edit mode still closes below, so the entry reverts to its
    // stored values.
    if (trimmed.isNotEmpty()) {
        // The save runs asynchronously, so edit mode closes before the repository write finishes.
        scope.launch {
            repository.saveCategory(
                category.copy(
                    name = trimmed,
                    color = editingColor.value,
                    icon = editingIcon.value,
                )
            )
        }
    }
    editingId.value = null
}

private fun startEdit(
    category: Category,
    editingId: MutableState<String?>,
    editingName: MutableState<String>,
    editingColor: MutableState<String>,
    editingIcon: MutableState<String>,
) {
    editingId.value = category.id
    editingName.value = category.name
    editingColor.value = category.color
    editingIcon.value = category.icon
}

private fun requestDelete(
    category: Category,
    pendingDelete: MutableState<String?>,
) {
    // This only records which category awaits confirmation. Nothing is deleted here.
    pendingDelete.value = category.id
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.colorSwatchRow(
    selectedColor: String,
    onColorChange: (String) -> Unit,
) {
    CategoryColorPalette.forEach { hex ->
        val colorValue = runCatching { Color(parseHexColor(hex)) }.getOrElse { TeddTokens.limeStrong }
        // The comparison ignores case, so a stored "#d6f545" still marks its swatch as selected.
        val selected = selectedColor.equals(hex, ignoreCase = true)
        Box(
            modifier = Modifier
                .size(if (selected) 32.dp else 28.dp)
                .clip(CircleShape)
                .background(colorValue, CircleShape)
                .then(
                    if (selected) Modifier.border(2.dp, TeddTokens.ink, CircleShape)
                    else Modifier
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onColorChange(hex) },
        )
    }
}

private fun setNewName(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun setNewColor(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun setNewIcon(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun setEditingName(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun setEditingColor(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun setEditingIcon(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
