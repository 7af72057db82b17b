/*
 * Shows two Compose dialogs for managing finance categories, one type at a time, either "expense"
 * or "income". FinanceCategoryManager owns three pieces of state: the selected type, the category
 * being edited and a creating flag. It filters the incoming list into the panel drawn by
 * FinanceCategoryManagerContent, and opens CategoryForm as a second dialog whenever editing or
 * creating is active. CategoryForm seeds four MutableStates that CategoryFormBody and the swatch
 * and icon helpers read and write through small accessor functions. Saves and deletes run as
 * coroutines in the manager's remembered scope, and the form closes as soon as a save is launched,
 * without waiting for it.
 */
package org.dortador.project.ui.finance

import org.dortador.project.ui.TeddIcons
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Finance_category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSize
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

// Line icons of the kit that a category can wear.
private val CATEGORY_ICONS = listOf(
    "category", "wallet", "finance", "cards", "home", "heart", "book", "spark", "flame", "users",
    "globe", "calendar", "target", "star", "trend", "arrow-down", "arrow-up", "phone", "mail",
    "note", "image", "bell", "pin", "flag", "clock",
)

/**
 * Palette of hex strings offered as swatches; the first entry is the colour of a new category.
 * Selection is matched by exact string equality, so a stored colour written differently (for
 * example in upper case) shows no check mark.
 */
private val CATEGORY_COLORS = listOf(
    // Reds
    "#ef4444", "#dc2626", "#b91c1c", "#7f1d1d", "#fca5a5",
    // Oranges
    "#f97316", "#ea580c", "#c2410c", "#7c2d12", "#fdba74",
    // Ambers / Yellows
    "#f59e0b", "#d97706", "#b45309", "#78350f", "#fde68a",
    "#f59e0b", "#fbbf24", "#eab308", "#ca8a04", "#854d0e",
    // Limes / Greens
    "#84cc16", "#65a30d", "#4d7c0f", "#365314", "#d9f99d",
    "#22c55e", "#16a34a", "#15803d", "#166534", "#bbf7d0",
    // Teals
    "#14b8a6", "#0d9488", "#0f766e", "#134e4a", "#99f6e4",
    "#06b6d4", "#0891b2", "#0e7490", "#164e63", "#a5f3fc",
    // Blues
    "#3b82f6", "#2563eb", "#1d4ed8", "#1e3a8a", "#bfdbfe",
    "#6366f1", "#4f46e5", "#4338ca", "#312e81", "#c7d2fe",
    // Purples / Violets
    "#8b5cf6", "#7c3aed", "#6d28d9", "#4c1d95", "#ddd6fe",
    "#a855f7", "#9333ea", "#7e22ce", "#581c87", "#e9d5ff",
    // Pinks / Roses
    "#ec4899", "#db2777", "#be185d", "#831843", "#fbcfe8",
    "#f43f5e", "#e11d48", "#be123c", "#881337", "#fecdd3",
)

/**
 * Edit or create dialog: a null existing means a new category, otherwise its current values
 * prefill the fields. onSave gets the trimmed name plus the chosen type, icon and colour, and the
 * caller decides how to persist and close.
 */
@Composable
private fun CategoryForm(
    existing: Finance_category?,
    defaultType: String,
    onClose: () -> Unit,
    onSave: (name: String, catType: String, icon: String, color: String) -> Unit
) {
    // Form state is reset whenever a different category is edited
    val nameState = remember(existing) { mutableStateOf(existing?.name ?: "") }
    // A new category starts on defaultType, which the manager passes as its current tab, so
    // pressing create while "income" is shown preselects income.
    val typeState = remember(existing) { mutableStateOf(existing?.type ?: defaultType) }
    // Without an existing category the icon and colour default to the first entries of their
    // lists.
    val iconState = remember(existing) { mutableStateOf(existing?.icon ?: CATEGORY_ICONS.first()) }
    val colorState = remember(existing) { mutableStateOf(existing?.color ?: CATEGORY_COLORS.first()) }
    // Platform default width is turned off so the panel keeps the width CategoryFormBody gives
    // itself.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        CategoryFormBody(existing, nameState, typeState, colorState, iconState, onClose, onSave)
    }
}

/** Category manager: the categories of one type, their edit form, and the form of a new one. */
@Composable
fun FinanceCategoryManager(categories: List<Finance_category>, repos: TeddRepositories, onClose: () -> Unit) {
    // Coroutines launched here for save and delete are tied to this composable and are cancelled
    // if the manager leaves the composition.
    val scope = rememberCoroutineScope()
    // The tab starts on "expense" each time the manager enters composition.
    val typeState = remember { mutableStateOf("expense") }
    val editingState = remember { mutableStateOf<Finance_category?>(null) }
    val creatingState = remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the caller's list: soft-deleted rows (is_deleted
    // other than 0) and rows of the other type are dropped, then the rest sort by order_index
    // ascending. For example, expense rows with indexes 3, 1, 2 show as 1, 2, 3.
    val visible = categories.filter { it.is_deleted == 0L && it.type == typeState.value }.sortedBy { it.order_index }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        FinanceCategoryManagerContent(onClose, typeState, visible, scope, repos, editingState, creatingState)
    }
    // Read once into a local so the save lambda captures the category edited in this composition,
    // and so the null check can narrow it.
    val editing = editingState.value
    // Editing an existing row and creating a new one both open the same form; only the existing
    // argument differs.
    if (editing != null || creatingState.value) {
        // Closing clears both flags, so whichever path opened the form, it disappears on the next
        // recomposition.
        val close = { editingState.value = null; creatingState.value = false }
        // The save is launched, then the form closes at once, so it is gone before the coroutine
        // finishes; editing is null when creating, and the full unfiltered categories list is
        // handed to saveFinanceCategory.
        CategoryForm(editing, typeState.value, close) { name, catType, icon, color ->
            scope.launch { saveFinanceCategory(editing, repos, name, catType, icon, color, categories) }
            close()
        }
    }
}

private fun selectedType(typeState: MutableState<String>): String = typeState.value

private fun setTypeKey(key: String, typeState: MutableState<String>) { typeState.value = key }

private fun editCategory(category: Finance_category, editingState: MutableState<Finance_category?>) { editingState.value = category }

/**
 * Suspend wrapper, so it can only be called from a coroutine, as the delete button does through
 * scope.launch.
 */
private suspend fun deleteCategory(repos: TeddRepositories, category: Finance_category) = deleteFinanceCategory(repos, category)

private fun setCreating(creatingState: MutableState<Boolean>, value: Boolean) { creatingState.value = value }

private fun onCategoryNameChanged(nameState: MutableState<String>, value: String) =
    setCategoryFormName(nameState, value)

private fun onCategoryTypeSelected(key: String, typeState: MutableState<String>) =
    setCategoryFormType(typeState, key)

/**
 * One clickable square per palette entry, drawn in its own colour; tapping stores the hex string
 * itself, not the parsed colour, in the form's colour state.
 */
@Composable
private fun FlowRowScope.categoryColorSwatches(colorState: MutableState<String>) {
    CATEGORY_COLORS.forEach { hex ->
        // Unparseable hex values fall back to the accent colour.
        val col = runCatching { parseFinHex(hex) }.getOrElse { TeddTokens.limeStrong }
        // Clicks show no ripple because indication is null; selection feedback comes only from the
        // check mark.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(TeddTokens.rSm))
                .background(col, RoundedCornerShape(TeddTokens.rSm))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onCategoryColorSelected(hex, colorState) },
            contentAlignment = Alignment.Center,
        ) {
            // The check appears on every swatch whose string equals the stored colour.
            if (categoryFormColor(colorState) == hex) {
                TeddIcon("check", size = 14.dp, color = TeddTokens.onAction, strokeWidth = 2.6.dp)
            }
        }
    }
}

private fun onCategoryColorSelected(hex: String, colorState: MutableState<String>) =
    setCategoryFormColor(colorState, hex)

/**
 * Decoration box for the name field: the hint shows only while the text is empty, so a name of
 * spaces hides it even though the save button stays disabled for a blank name.
 */
@Composable
private fun categoryNamePlaceholder(nameState: MutableState<String>, inner: @Composable () -> Unit) {
    if (categoryFormName(nameState).isEmpty()) {
        Text("Loyer, transport, salaire…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
    }
    inner()
}

// Row of selectable category icons; tapping one stores it as the form's icon.
@Composable
internal fun FlowRowScope.categoryIconChoices(iconState: MutableState<String>) {
    // The selected icon is drawn inverted, with an ink background and a bg-coloured glyph, while
    // the others stay muted on the sunken surface.
    CATEGORY_ICONS.forEach { n ->
        val on = categoryFormIcon(iconState) == n
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.RSm)).background(if (on) TeddTokens.ink else TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { setCategoryFormIcon(iconState, n) },
            contentAlignment = Alignment.Center
        ) {
            TeddIcon(n, Modifier, 13.dp, if (on) TeddTokens.bg else TeddTokens.inkMuted, 2.dp)
        }
    }
}

/**
 * Getter and setter pairs over the form's MutableStates; each setter writes state, so every
 * composable that read that value recomposes.
 */
internal fun categoryFormName(nameState: MutableState<String>): String = nameState.value

internal fun setCategoryFormName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

internal fun categoryFormType(typeState: MutableState<String>): String = typeState.value

internal fun setCategoryFormType(typeState: MutableState<String>, value: String) {
    typeState.value = value
}

internal fun categoryFormIcon(iconState: MutableState<String>): String = iconState.value

internal fun setCategoryFormIcon(iconState: MutableState<String>, value: String) {
    iconState.value = value
}

internal fun categoryFormColor(colorState: MutableState<String>): String = colorState.value

internal fun setCategoryFormColor(colorState: MutableState<String>, value: String) {
    colorState.value = value
}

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
    // Delegated reads subscribe this body to each field, so the button's enabled state and the
    // values given to onSave always follow the latest edits.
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
        // The heading and the primary button label both depend on whether an existing category was
        // passed.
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
                // Single-line field; every keystroke goes straight into nameState through
                // onCategoryNameChanged.
                BasicTextField(
                    value = name,
                    onValueChange = { onCategoryNameChanged(nameState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TeddType.body.copy(color = TeddTokens.ink, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(TeddTokens.limeStrong),
                    decorationBox = { inner -> categoryNamePlaceholder(nameState, inner) },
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
                // These keys are the same type strings the manager filters on, so a saved category
                // appears under the matching tab.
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
                            ) { onCategoryTypeSelected(key, typeState) }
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
            // FlowRow wraps the swatches onto new lines when they pass the panel width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                categoryColorSwatches(colorState)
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
                categoryIconChoices(iconState)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weighted spacer takes the free width and pushes both buttons to the right edge.
            Spacer(Modifier.weight(1f))
            TeddButton("Annuler", onClick = onClose, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Md)
            // The name is trimmed before saving; for example "  Loyer " is saved as "Loyer", and a
            // name of only spaces keeps the button disabled.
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
    // Fixed width with a capped height; the list column below takes the leftover height through
    // weight and scrolls inside it.
    Column(
        modifier = Modifier.width(520.dp).heightIn(max = 640.dp).clip(RoundedCornerShape(TeddTokens.RXl)).background(TeddTokens.bg, RoundedCornerShape(TeddTokens.RXl)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Catégories", color = TeddTokens.ink, style = TeddType.title2)
                Text("Elles servent aux transactions et aux listes de dépenses.", color = TeddTokens.inkMuted, fontSize = 12.sp)
            }
            TeddIconButton(onClick = onClose, size = 30.dp) { TeddIcon(TeddIcons.X, Modifier, 14.dp, TeddTokens.inkSoft) }
        }

        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm)).padding(3.dp),
        ) {
            // Switching tabs only writes typeState; the manager then recomputes visible for the
            // new type on its next recomposition.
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

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The empty message shows when no non-deleted category of the selected type exists.
            if (visible.isEmpty()) Text("Aucune catégorie de ce type.", color = TeddTokens.inkMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 12.dp))
            visible.forEach { c ->
                val col = runCatching { parseFinHex(c.color) }.getOrElse { TeddTokens.limeStrong }
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.RSm)).background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RSm)).padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The badge pairs the category colour for the glyph with a 14% alpha tint of
                    // it as the background.
                    Box(Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.RSm)).background(col.copy(alpha = 0.14f), RoundedCornerShape(TeddTokens.RSm)), contentAlignment = Alignment.Center) { TeddIcon(c.icon, Modifier, 13.dp, col, 2.dp) }
                    Text(c.name, color = TeddTokens.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // Setting editingState makes the manager open CategoryForm prefilled with this
                    // row.
                    TeddIconButton(onClick = { editCategory(c, editingState) }, size = 28.dp) { TeddIcon(TeddIcons.Pencil, Modifier, 13.dp, TeddTokens.inkSoft, 1.6.dp) }
                    // Delete runs at once with no confirmation, and since the list comes from the
                    // caller's categories, the row leaves the screen only once an updated list is
                    // passed in.
                    TeddIconButton(onClick = { scope.launch { deleteCategory(repos, c) } }, size = 28.dp) { TeddIcon(TeddIcons.Trash, Modifier, 13.dp, TeddTokens.inkSoft) }
                }
            }
        }

        // Opens the form with no existing category; its type defaults to the tab currently
        // selected.
        TeddButton(text = "Nouvelle catégorie", leadingIcon = { TeddIcon(TeddIcons.Plus, Modifier, 14.dp, TeddTokens.ink) }, onClick = { setCreating(creatingState, true) }, modifier = Modifier.fillMaxWidth(), kind = TeddButtonKind.Primary, size = TeddButtonSize.Md)
    }
}
