/*
 * Shows a dialog form for creating or editing a finance category, and turns its answers into a
 * Finance_category row. The form keeps its own state for the name, the INCOME or EXPENSE type, an
 * emoji from a fixed icon grid and a hex colour from a palette. It hands those four strings to
 * onSave. saveCategory then fills the remaining columns: it copies the id, display order, active
 * flag and creation time from the edited category, or derives them for a new one. The dialog
 * itself writes nothing to storage.
 */
package org.dortador.project.ui.finance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Finance_category
import kotlinx.coroutines.CoroutineScope
import org.dortador.project.db.TeddRepositories

// Left out of the build: the category form of another version (material widgets, emoji icons,
// a providers table). FinanceCategoryManager.kt builds the form of this one (CategoryFormBody).

private val CATEGORY_ICONS = listOf(
    // Essentials / Finance
    "💰", "🏦", "💳", "📈", "📉", "🧾", "🛒", "🏠",
    "🚗", "⛽", "🚌", "✈️", "🏥", "💊", "🏋️", "🧘",
    "🍕", "☕", "🍺", "🎮", "🎬", "🎵", "📚", "🎓",
    "👕", "👟", "🧴", "💄", "🐾", "🌱", "💡", "📱",
    "💻", "🎁", "🎫", "🏧", "💵", "🏷️", "📊", "⚡",
    "🌐", "🔧", "🛠️", "🪙", "💎", "🏪", "🛍️", "📦",
    "🚕", "🏨", "🎄", "🎉", "🍔", "🥗", "🍱", "🥤",
    "🏗️", "🔨", "🪥", "🧹", "🧺", "🛁", "🧼", "🪣",
    "🎯", "♟️", "🎸", "🖼️", "📸", "🎤", "🎧", "📺",
    "🫖", "🍷", "🥩", "🌮", "🌯", "🍣", "🍜", "🧆",
    "🏦", "🏡", "⚒️", "🧲", "🔩", "🔌", "💡", "🔦",
)

/**
 * Closing the dialog, by Cancel or by a tap outside, goes through onClose; Save only calls onSave,
 * so the caller decides whether the dialog closes afterwards.
 */
@Composable
private fun CategoryForm(
    existing: Finance_category?,
    defaultType: String,
    onClose: () -> Unit,
    onSave: (name: String, catType: String, icon: String, color: String) -> Unit
) {
    // Form state is reset whenever a different category is edited
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    // For a new category the type starts at the caller's defaultType; an edited one keeps its
    // stored type, even one the dropdown does not list.
    var type by remember(existing) { mutableStateOf(existing?.type ?: defaultType) }
    // A new category starts on the first emoji of the grid, so some icon is always selected.
    var icon by remember(existing) { mutableStateOf(existing?.icon ?: CATEGORY_ICONS.first()) }
    // first() throws on an empty list, so the palette must hold at least one colour.
    var color by remember(existing) { mutableStateOf(existing?.color ?: CATEGORY_COLORS.first()) }

    // Turning off the platform default width lets the card's own 640dp width take effect.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.width(640.dp),
            elevation = 8.dp,
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The title shows the category's current stored name, not the text being typed.
                Text(
                    if (existing == null) "New Category" else "Edit: ${existing.name}",
                    style = MaterialTheme.typography.h6, fontWeight = FontWeight.Bold
                )
                // The name is required: the Save button stays disabled while this field is blank
                // or only spaces.
                MfTextField(label = "Category Name *", value = name, onValueChange = { name = it })
                // Each pair maps the stored value to its label, so the state holds "INCOME" or
                // "EXPENSE" and the user sees "Income" or "Expense".
                MfDropdownField(
                    label = "Type", items = listOf("INCOME" to "Income", "EXPENSE" to "Expense"),
                    selected = type, onSelect = { type = it }
                )
                Text("Icon", style = MaterialTheme.typography.subtitle2)
                // Adaptive(40.dp) fits as many 40dp columns as the width allows, and the fixed
                // 140dp height makes the icon grid scroll inside the dialog.
                LazyVerticalGrid(columns = GridCells.Adaptive(40.dp), modifier = Modifier.height(140.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection compares strings, so an emoji listed twice lights up in both of
                    // its cells.
                    items(CATEGORY_ICONS) { emoji ->
                        Card(
                            modifier = Modifier.size(40.dp).clickable { icon = emoji },
                            shape = RoundedCornerShape(8.dp),
                            backgroundColor = if (icon == emoji) MaterialTheme.colors.primary.copy(0.2f) else MaterialTheme.colors.surface,
                            border = if (icon == emoji) BorderStroke(2.dp, MaterialTheme.colors.primary) else null
                        ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(emoji, fontSize = 20.sp) } }
                    }
                }
                Text("Color", style = MaterialTheme.typography.subtitle2)
                // The colour grid always has ten columns and is 160dp high; a longer palette
                // scrolls within it.
                LazyVerticalGrid(columns = GridCells.Fixed(10), modifier = Modifier.height(160.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each hex is drawn as an opaque colour: "#112233" becomes "FF112233", which
                    // parses to 0xFF112233. A string that does not parse as hex is drawn grey, but
                    // it can still be picked.
                    items(CATEGORY_COLORS) { hex ->
                        Box(
                            modifier = Modifier.size(28.dp).clip(CircleShape)
                                .background(color = try { Color(("FF" + hex.removePrefix("#")).toLong(16)) } catch (_: Exception) { Color.Gray })
                                .clickable { color = hex }
                                .then(if (color == hex) Modifier.border(2.5.dp, Color.White, CircleShape) else Modifier),
                        ) {
                            // The picked swatch gets both a white ring and a check mark, because a
                            // colour alone can blend into the swatch.
                            if (color == hex) Text("✓", Modifier.align(Alignment.Center), color = Color.White, fontSize = 10.sp)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClose) { Text("Cancel") }
                    // The name is passed as typed, with no trimming, so leading or trailing spaces
                    // are saved.
                    Button({ onSave(name, type, icon, color) }, enabled = name.isNotBlank()) {
                        Icon(Icons.Default.Save, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Save")
                    }
                }
            }
        }
    }
}

/**
 * Builds the complete row from the form values and the edited category, then inserts it in one
 * call on the current thread.
 */
private fun CoroutineScope.saveCategory(
    existing: Finance_category?,
    repos: TeddRepositories,
    name: String,
    type: String,
    icon: String,
    color: String,
    allCategories: List<Finance_category>
) {
    // The current time is used only as created_at for a new category; an edited one keeps its
    // original creation time.
    val now = System.currentTimeMillis()
    // A new row gets id 0 and is_active 1. Its display_order is one past the highest order among
    // categories of the same type: EXPENSE orders 0, 1, 4 give 5, and no category of that type
    // gives 0. An edited row keeps its order, even when its type changes.
    repos.scProviders.insert(Finance_category(existing?.id ?: 0L, name, type, icon, color,
        existing?.display_order ?: (allCategories.filter { it.type == type }.maxOfOrNull { it.display_order }?.plus(1L) ?: 0L),
        existing?.is_active ?: 1L, created_at = existing?.created_at ?: now))
}
