/*
 * Shows a modal dialog for listing, adding, editing and deleting categories, and sends each change
 * to CategoryRepository inside coroutines launched from the dialog's composition scope. The dialog
 * keeps local Compose state: the add-form fields, one shared set of edit buffers keyed by the id
 * of the row being edited, and the id waiting for delete confirmation. Display rows, edit rows and
 * the add footer all share CategoryFormFields, which uses the colour-swatch and icon-chip pickers
 * built from the two palettes. The shown code never sorts or reloads the list: what it draws
 * depends on the `categories` the caller passes in.
 */
package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dortador.project.db.repo.CategoryRepository
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens

/**
 * Nothing is written back into `categories`. Creates, updates and soft deletes go only through the
 * repository, so the list changes only when the caller recomposes this dialog with new data.
 */
@Composable
fun CategoryManagerDialog(
    categories: List<Category>,
    repository: CategoryRepository,
    onClose: () -> Unit,
) {
    // Every repository call below is launched in this scope. The scope belongs to this
    // composition, so pending calls are cancelled if the dialog leaves the composition.
    val scope = rememberCoroutineScope()

    // New category form
    var newName by remember { mutableStateOf("") }
    // A new category starts with the first colour and the first icon of the palettes. Neither is
    // reset after a create, so the next category keeps the last choice.
    var newColor by remember { mutableStateOf(CategoryColorPalette[0]) }
    var newIcon by remember { mutableStateOf(CategoryIconPalette[0]) }

    // Editing state (by category id)
    var editingId by remember { mutableStateOf<String?>(null) }
    // These buffers hold copies of the fields of the row being edited. Cancelling just clears
    // editingId, and the stored category stays untouched.
    var editingName by remember { mutableStateOf("") }
    var editingColor by remember { mutableStateOf("") }
    var editingIcon by remember { mutableStateOf("") }

    // Delete pending (id)
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    // This is true only for a non-empty name made entirely of whitespace: "   " gives true, while
    // "" and " a" give false.
    val nameError = newName.isNotEmpty() && newName.isBlank()

    // Modal overlay
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The width is bounded between 440 and 520 dp and the height is fixed by heightForDialog.
        // Only the middle body has weight and scrolls, so the header and footer stay visible.
        Column(
            Modifier.widthIn(min = 440.dp, max = 520.dp).heightForDialog()
                .clip(RoundedCornerShape(TeddTokens.RMd))
                .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RMd))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RMd))
                // Swallows clicks so they don't reach the overlay and close the dialog
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                    .padding(horizontal = 22.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title column take the free width, which pushes the close
                // button to the end of the header.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "CATÉGORIES",
                        color = TeddTokens.inkMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "Gérer mes catégories",
                        color = TeddTokens.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The rotated plus icon acts as a close mark and calls the same onClose as a click
                // on the backdrop.
                TeddIconButton(onClick = onClose, size = 30.dp, icon = rotatedPlusIcon)
            }

            // Scrollable body
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty list shows a hint box in place of rows, and the add footer below stays
                // usable.
                if (categories.isEmpty()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(TeddTokens.RSm))
                            .background(TeddTokens.surfaceSunken, RoundedCornerShape(TeddTokens.RSm))
                            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RSm))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Aucune catégorie. Ajoutes-en une ci-dessous.",
                            color = TeddTokens.inkMuted,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // Only the row whose id equals editingId is editable. Starting an edit on
                    // another row overwrites the shared buffers, so unsaved changes on the first
                    // row are dropped.
                    categories.forEach { cat ->
                        if (editingId == cat.id) {
                            // ── Edit row ──
                            CategoryEditRow(
                                name = editingName,
                                color = editingColor,
                                icon = editingIcon,
                                onNameChange = { editingName = it },
                                onColorChange = { editingColor = it },
                                onIconChange = { editingIcon = it },
                                onSave = {
                                    scope.launch {
                                        // A name that is blank after trimming skips the update
                                        // entirely, so an emptied name never reaches the
                                        // repository.
                                        val trimmed = editingName.trim()
                                        if (trimmed.isNotEmpty()) {
                                            // The existing order_index is passed back unchanged,
                                            // so editing never reorders categories. editingId is
                                            // cleared on the next line without waiting for this
                                            // coroutine to finish.
                                            repository.update(cat.id, trimmed, editingColor, editingIcon, cat.order_index)
                                        }
                                    }
                                    editingId = null
                                },
                                onCancel = { editingId = null },
                            )
                        } else {
                            // ── Display row ──
                            CategoryDisplayRow(
                                category = cat,
                                onEdit = {
                                    editingId = cat.id
                                    editingName = cat.name
                                    editingColor = cat.color
                                    editingIcon = cat.icon
                                },
                                onDelete = { pendingDelete = cat.id },
                            )
                        }
                    }
                }
            }

            // Add footer
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, TeddTokens.line, RoundedCornerShape(0.dp))
                    .background(TeddTokens.surfaceSunken)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "AJOUTER UNE CATÉGORIE",
                    color = TeddTokens.inkMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.6.sp,
                )

                CategoryFormFields(
                    name = newName,
                    color = newColor,
                    icon = newIcon,
                    onNameChange = { newName = it },
                    onColorChange = { newColor = it },
                    onIconChange = { newIcon = it },
                )

                // The duplicate check compares trimmed names without regard to case. For example,
                // " Sport " against a stored "sport" shows this warning.
                if (newName.trim().isNotEmpty() && categories.any { it.name.equals(newName.trim(), ignoreCase = true) }) {
                    Text("Une catégorie avec ce nom existe déjà.", color = TeddTokens.danger, fontSize = 11.sp)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The enabled condition matches the warning above: the trimmed name must be
                    // non-empty and must not equal any existing name, ignoring case.
                    TeddButton(
                        text = "Ajouter",
                        leadingIcon = plusIconOnAction,
                        kind = TeddButtonKind.Primary,
                        size = TeddButtonSize.Md,
                        enabled = newName.trim().isNotEmpty() && categories.none { it.name.equals(newName.trim(), ignoreCase = true) },
                        onClick = {
                            scope.launch {
                                // The new category's order index is the current list size. With
                                // three categories, the new one gets index 3.
                                repository.create(newName.trim(), newColor, newIcon, categories.size.toLong())
                                // The name is cleared only after create returns, so a create that
                                // throws leaves the typed name in the field.
                                newName = ""
                            }
                        },
                    )
                }
            }
        }
    }

    // Delete confirmation
    if (pendingDelete != null) {
        // The pending id is looked up again in the current list on each composition, so the
        // confirmation always shows the latest name.
        val cat = categories.firstOrNull { it.id == pendingDelete }
        if (cat != null) {
            // The backdrop of this confirmation clears only pendingDelete, and the manager dialog
            // stays open.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.42f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { pendingDelete = null },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier
                        .width(360.dp)
                        .clip(RoundedCornerShape(TeddTokens.RMd))
                        .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.RMd))
                        .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.RMd))
                        // Swallows clicks so they don't reach the overlay
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        )
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "Supprimer « ${cat.name} » ?",
                        color = TeddTokens.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Les objectifs liés ne seront pas supprimés mais perdent leur catégorie.",
                        color = TeddTokens.inkMuted,
                        fontSize = 12.sp,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        // Cancelling just forgets the pending id, and nothing is sent to the
                        // repository.
                        TeddButton(
                            text = "Annuler",
                            kind = TeddButtonKind.Secondary,
                            size = TeddButtonSize.Md,
                            onClick = { pendingDelete = null },
                        )
                        TeddButton(
                            text = "Supprimer",
                            kind = TeddButtonKind.Danger,
                            size = TeddButtonSize.Md,
                            onClick = {
                                scope.launch {
                                    // The category is soft deleted through the repository.
                                    // pendingDelete is cleared at once, without waiting for the
                                    // call to finish.
                                    repository.softDelete(cat.id)
                                }
                                pendingDelete = null
                            },
                        )
                    }
                }
            }
        } else {
            // If the pending id is no longer in the list, the state is reset so that no
            // confirmation stays armed for a missing category.
            pendingDelete = null
        }
    }
}

// One category row: a coloured icon square, the category name, and edit and delete buttons.
@Composable
private fun CategoryDisplayRow(category: Category, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Falls back to the lime accent when the stored colour can't be parsed.
    val color = runCatching { Color(parseHexColor(category.color)) }.getOrElse { TeddTokens.limeStrong }
    // The row background, clip and border share one rounded shape, so the border follows the
    // clipped corners.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.surface, RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rSm))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon square uses the category colour at 15% alpha as its fill and full strength for
        // the icon tint.
        Box(
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(TeddTokens.rSm))
                .background(color.copy(alpha = 0.15f), RoundedCornerShape(TeddTokens.rSm)),
            contentAlignment = Alignment.Center
        ) { TeddIcon(category.icon, size = 14.dp, tint = color, strokeWidth = 2.dp) }
        // The weight lets the name fill the space between the icon and the two action buttons,
        // which keeps those buttons right-aligned.
        Text(category.name, modifier = Modifier.weight(1f), color = TeddTokens.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        TeddIconButton(onClick = onEdit, size = 28.dp) {
            editIcon()
        }
        TeddIconButton(onClick = onDelete, size = 28.dp) {
            trashIcon()
        }
    }
}

// Editable row for a category: the form fields with the cancel and save buttons.
// Saving is only enabled while the trimmed name is not empty.
@Composable
private fun CategoryEditRow(
    name: String, color: String, icon: String,
    onNameChange: (String) -> Unit, onColorChange: (String) -> Unit, onIconChange: (String) -> Unit,
    onSave: () -> Unit, onCancel: () -> Unit,
) {
    // A faint lime fill and a stronger lime border mark this row as the one being edited.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rSm))
            .background(TeddTokens.limeStrong.copy(alpha = 0.04f), RoundedCornerShape(TeddTokens.rSm))
            .border(1.dp, TeddTokens.limeStrong.copy(alpha = 0.35f), RoundedCornerShape(TeddTokens.rSm))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fields are the same composable the add footer uses, fed here with the edit buffers
        // in place of the new-category state.
        CategoryFormFields(name, color, icon, onNameChange, onColorChange, onIconChange)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TeddButton("Annuler", onClick = onCancel, kind = TeddButtonKind.Secondary, size = TeddButtonSize.Sm)
            TeddButton(
                "Enregistrer", onClick = onSave,
                kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm,
                enabled = name.trim().isNotEmpty(),
            )
        }
    }
}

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
    // The name, colour and icon fields are stacked 10 dp apart. The stored values come only from
    // the callbacks, so the caller decides which state each change updates.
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
            // categoryNameFieldSlot shows the placeholder while name is empty, under the cursor and text.
            BasicTextField(
                value         = name,
                onValueChange = onNameChange,
                singleLine    = true,
                textStyle     = TextStyle(color = TeddTokens.ink, fontSize = 13.sp),
                cursorBrush   = SolidColor(TeddTokens.limeStrong),
                modifier      = Modifier.fillMaxWidth(),
                decorationBox = { inner -> categoryNameFieldSlot(name, inner) }
            )
        }

        // Couleur
        Column {
            // The selected colour is compared against each palette entry by colorSwatchRow, which
            // gives the chosen swatch its size and border.
            Text("Couleur", color = TeddTokens.inkMuted, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            // FlowRow wraps the swatches onto new lines, with 6.dp gaps both ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement   = Arrangement.spacedBy(6.dp)
            ) { colorSwatchRow(color, onColorChange) }
        }

        // Icône
        Column {
            Text("Icône", color = TeddTokens.inkMuted, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            // The icon chips also receive the current colour, so the picked icon previews in the
            // tint the category will have.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement   = Arrangement.spacedBy(6.dp)
            ) { CategoryIconChoices(icon, color, onIconChange) }
        }
    }
}

/**
 * Entries are "#RRGGBB" strings that parseHexColor can read. The first entry is the default colour
 * for a new category.
 */
internal val CategoryColorPalette = listOf(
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

/**
 * The dialog has a fixed 620 dp height, whatever the number of categories. Long lists scroll
 * inside the weighted body.
 */
private fun Modifier.heightForDialog(): Modifier = this.then(Modifier.height(620.dp))

// Turns "#RRGGBB" into an opaque ARGB value.
private fun parseHexColor(hex: String): Long {
    // trimStart removes every leading '#'. Text that is not hex makes toLong throw
    // NumberFormatException, and callers catch that with runCatching.
    val h = hex.trimStart('#')
    // The OR sets the alpha byte to FF. For example, "#D6F545" gives 0xD6F545, which becomes
    // 0xFFD6F545, an opaque colour.
    val argb = 0xFF000000L or h.toLong(16)
    return argb
}

// ─── Catégorie ligne ──────────────────────────────────────────────────────────

@Composable
private fun categoryNameFieldSlot(
    categoryName: String,
    innerInput: @Composable () -> Unit,
) {
    // The placeholder is shown only for an exactly empty name. A name of spaces hides it even
    // though it is blank.
    if (categoryName.isEmpty()) {
        Text("Nom de la catégorie", fontSize = 13.sp, color = TeddTokens.inkSubtle)
    }
    innerInput()
}

/**
 * The trimmed name is computed before the launch, so the coroutine uses the name as it was at save
 * time. A blank name launches nothing, and in every case the edit state is cleared at once.
 */
private fun saveEdit(
    scope: CoroutineScope,
    editingName: MutableState<String>,
    repository: CategoryRepository,
    category: Category,
    editingColor: MutableState<String>,
    editingIcon: MutableState<String>,
    editingId: MutableState<String?>,
) {
    // With "  Sport " the update receives "Sport". With "   " the update is skipped.
    val trimmed = editingName.value.trim()
    if (trimmed.isNotEmpty()) {
        scope.launch {
            updateCategory(repository, category, trimmed, editingColor, editingIcon)
        }
    }
    editingId.value = null
}

/**
 * Copying the category's name, colour and icon into the buffers together with its id is what makes
 * that category's row render as editable.
 */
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

/**
 * Only the id is stored. The dialog resolves it against the current list before showing the
 * confirmation.
 */
private fun requestDelete(
    category: Category,
    pendingDelete: MutableState<String?>,
) {
    pendingDelete.value = category.id
}

/**
 * FlowRowScope comes from the experimental layout API, so this receiver needs the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.colorSwatchRow(
    selectedColor: String,
    onColorChange: (String) -> Unit,
) {
    // The palette is fixed, so the swatches always appear in the same order. The fallback colour
    // is used only if an entry fails to parse.
    CategoryColorPalette.forEach { hex ->
        val colorValue = runCatching { Color(parseHexColor(hex)) }.getOrElse { TeddTokens.limeStrong }
        // The match ignores case, so a stored "#d6f545" still selects the "#D6F545" swatch.
        val selected = selectedColor.equals(hex, ignoreCase = true)
        // The selected swatch grows from 28 to 32 dp and gets a 2 dp ink border. Clicking reports
        // the palette's own hex string, not the stored one.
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

/**
 * These setters only write the given value into the state they receive, with no trimming or
 * checks.
 */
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

// Icon palette used by the category form.
internal val CategoryIconPalette = listOf(
    "sparkles", "scale", "wallet", "moon", "sun", "puzzle", "leaf", "heart",
    "target", "dumbbell", "phone", "check", "car", "social", "schedule",
)

// Selectable icon chips, tinted with the category color; falls back to limeStrong
// when the color cannot be parsed.
@Composable
private fun FlowRowScope.CategoryIconChoices(
    icon: String,
    color: String,
    onIconChange: (String) -> Unit,
) {
    // Unlike the colour swatches, the active icon needs an exact, case-sensitive match with the
    // palette name.
    CategoryIconPalette.forEach { name ->
        val active = icon == name
        // The colour is parsed once per chip, and every chip gets the same tone, since the colour
        // does not change inside the loop.
        val tone = runCatching { Color(parseHexColor(color)) }.getOrElse { TeddTokens.limeStrong }
        val chipShape = RoundedCornerShape(TeddTokens.RSm)
        // Only the active chip takes the category tone, as an 18% fill and a full-strength border.
        // The others use neutral surface and line tokens.
        val chipFill = if (active) tone.copy(alpha = 0.18f) else TeddTokens.surfaceSunken
        val chipEdge = if (active) tone else TeddTokens.line
        // Each chip remembers its own interaction source at its position in the loop, which stays
        // stable because the palette is fixed.
        val interaction = remember { MutableInteractionSource() }

        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(chipShape)
                .background(chipFill, chipShape)
                .border(1.dp, chipEdge, chipShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = { onIconChange(name) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon name is passed to TeddIcon as it stands, so palette entries must be names
            // that TeddIcon can draw.
            TeddIcon(
                name = name,
                size = 16.dp,
                tint = if (active) tone else TeddTokens.inkMuted,
                strokeWidth = 1.8.dp,
            )
        }
    }
}

// Icon slots are top-level vals, so each caller shares one lambda instance.
// x-mark via plus rotated 45°
private val rotatedPlusIcon: @Composable () -> Unit = {
    Box(Modifier.rotate(45f)) { TeddIcon("plus", size = 14.dp, tint = TeddTokens.inkMuted) }
}
/**
 * The plus is drawn in the onAction tint with a heavier 2.2 dp stroke, for use on the primary
 * Ajouter button.
 */
private val plusIconOnAction: @Composable () -> Unit = { TeddIcon("plus", size = 13.dp, tint = TeddTokens.onAction, stroke = 2.2.dp) }
/**
 * The edit and trash icons share the muted tint and size, so both row actions look alike.
 */
private val editIcon: @Composable () -> Unit = { TeddIcon("edit", size = 13.dp, tint = TeddTokens.inkMuted) }
private val trashIcon: @Composable () -> Unit = { TeddIcon("trash", size = 13.dp, tint = TeddTokens.inkMuted) }
