package org.dortador.project.ui.objectives

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Category
import kotlinx.coroutines.launch
import org.dortador.project.db.repo.CategoryRepository
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens

/**
 * Colors are stored as "#RRGGBB" strings and passed to the repository unchanged.
 */
val CategoryColorPalette = listOf(
    "#6366F1", "#22D3EE", "#10B981", "#F59E0B",
    "#EF4444", "#EC4899", "#8B5CF6", "#0EA5E9",
)

val CategoryIconPalette = listOf("target", "heart", "flame", "spark", "book", "wallet", "users", "note")

@Composable
fun CategoryManagerDialog(
    categories: List<Category>,
    repository: CategoryRepository,
    onClose: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so repository calls still running are
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // New category form
    var newName by remember { mutableStateOf("") }
    // New categories default to the first palette entries, so both palettes must be non-empty or
    // indexing [0] throws.
    var newColor by remember { mutableStateOf(CategoryColorPalette[0]) }
    var newIcon by remember { mutableStateOf(CategoryIconPalette[0]) }

    // Editing state (by category id)
    var editingId by remember { mutableStateOf<String?>(null) }
    // The drafts stay empty until onEdit copies the chosen category's name, color and icon into
    // them.
    var editingName by remember { mutableStateOf("") }
    var editingColor by remember { mutableStateOf("") }
    var editingIcon by remember { mutableStateOf("") }

    // Delete pending (id)
    var pendingDelete by remember { mutableStateOf<String?>(null) }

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
        // Width stays between 440 and 520 dp. The header and footer keep their size while the body
        // takes the remaining height and scrolls.
        Column(
            heightForDialog(Modifier.widthIn(min = 440.dp, max = 520.dp))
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
                // Closing here has the same effect as tapping the backdrop; unsaved edits and the
                // add form are not saved.
                TeddIconButton(onClick = onClose, size = 30.dp) {
                    Icon(
                        ic.Close, null,
                        tint = TeddTokens.inkMuted,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }

            // Scrollable body
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty list shows only the hint; the add footer below is still shown, so a
                // first category can be created.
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
                    // Only one row can be in edit mode, since editingId holds a single id.
                    // Pressing edit on another row overwrites the drafts, and unsaved changes to
                    // the first row are discarded.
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
                                        // Blank or all-space names skip the update, yet the row
                                        // still leaves edit mode because editingId is cleared
                                        // without waiting for the coroutine; the draft is then
                                        // lost. cat is the instance from this composition, so
                                        // copy() keeps its other fields as they were when
                                        // rendered.
                                        val trimmed = editingName.trim()
                                        if (trimmed.isNotEmpty()) {
                                            repository.update(
                                                cat.copy(name = trimmed, color = editingColor, icon = editingIcon)
                                            )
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

                // Same predicate as the Ajouter button's enabled flag; keep both in step. The
                // match is trimmed and case-insensitive, so " sport " collides with "Sport". An
                // empty or all-space name shows no message and leaves the button disabled.
                if (newName.trim().isNotEmpty() && categories.any { it.name.equals(newName.trim(), ignoreCase = true) }) {
                    Text("Une catégorie avec ce nom existe déjà.", color = TeddTokens.danger, fontSize = 11.sp)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TeddButton(
                        text = "Ajouter",
                        icon = { Icon(ic.Plus, null) },
                        kind = TeddButtonKind.Primary,
                        size = TeddButtonSize.Md,
                        enabled = newName.trim().isNotEmpty() && categories.none { it.name.equals(newName.trim(), ignoreCase = true) },
                        onClick = {
                            scope.launch {
                                // categories.size is read at click time, e.g. 3 when three
                                // categories exist. newName is cleared only after add returns, so
                                // if add throws, the typed name stays in the field.
                                repository.add(newName.trim(), newColor, newIcon, categories.size)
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
        // The lookup uses the current list instead of a stored Category, so the prompt always
        // shows the category's present name.
        val cat = categories.firstOrNull { it.id == pendingDelete }
        if (cat != null) {
            // This backdrop clears only pendingDelete; the manager dialog underneath stays open.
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
                                    // pendingDelete is cleared at once and does not wait for the
                                    // delete; the row disappears only when categories no longer
                                    // contains it.
                                    repository.delete(cat.id)
                                }
                                pendingDelete = null
                            },
                        )
                    }
                }
            }
        } else {
            // The pending id no longer matches any category, for example after it was removed
            // elsewhere, so the confirmation is dropped instead of staying stuck on a missing row.
            pendingDelete = null
        }
    }
}
