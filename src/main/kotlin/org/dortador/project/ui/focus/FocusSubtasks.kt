/*
 * Renders an item's collapsible checklist of subtasks with Compose. FocusSubtasks animates the
 * panel open and closed, shows a progress bar in compact mode, draws one row per check, and ends
 * with an input line for a new subtask. Rows never change data themselves: each tap becomes a call
 * to onToggle, onRemove or onDetach with the check's id, so the list changes only when the caller
 * passes new checks. The input draft is local state keyed to the item, and SubtaskChevron is a
 * standalone open/closed indicator whose click goes to the caller.
 */
package org.dortador.project.ui.focus

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valriza.db.Pomodoro_check
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddTokens

/**
 * Sous-tâches (checklist) d'un item, dépliées avec animation.
 */
@Composable
fun FocusSubtasks(
    visible: Boolean,
    checks: List<Pomodoro_check>,
    compact: Boolean,
    onToggle: (String, Boolean) -> Unit,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDetach: ((String) -> Unit)? = null,
) {
    // Ouverture / fermeture animées (dépliage vertical + fondu).
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(tween(180)) + fadeIn(tween(180)),
        exit = shrinkVertically(tween(140)) + fadeOut(tween(100)),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The bar appears only in compact mode and only with at least one check, so
            // SubtaskProgress is never given a total of zero from here.
            if (compact && checks.isNotEmpty()) {
                // A check counts as done when its stored Long is nonzero; for example, checks [1,
                // 0, 1] give done = 2 and total = 3.
                SubtaskProgress(
                    done = checks.count { it.checked != 0L },
                    total = checks.size,
                )
            }
            // Each row gets lambdas remembered on the callback and the check, so the same instance
            // is reused across recompositions while both are unchanged.
            checks.forEach { c ->
                val onToggleRow = remember(onToggle, c) { { onToggle(c.id, c.checked == 0L) } }
                val onRemoveRow = remember(onRemove, c) { { onRemove(c.id) } }
                // A null onDetach means no row shows a detach button.
                val onDetachRow = if (onDetach == null) null else remember(onDetach, c) { { onDetach(c.id) } }
                // The toggle passes the requested new state, not the current one: a check stored
                // as 0 produces onToggle(id, true).
                SubtaskRow(c, compact, onToggleRow, onRemoveRow, onDetachRow)
            }
            // Clé liée à l'item : à chaque changement d'item le
            // brouillon est réinitialisé.
            SubtaskAdd(
                itemKey = checks.firstOrNull()?.item_id,
                compact = compact,
                onAdd = onAdd,
            )
        }
    }
}

/** Barre de progression compacte des sous-tâches cochées. */
@Composable
private fun SubtaskProgress(done: Int, total: Int) {
    // Avancement animé.
    val part by animateFloatAsState(
        targetValue = if (total == 0) 0f else done.toFloat() / total,
        animationSpec = tween(260),
    )
    // The outer box is the 3dp sunken track; its clip rounds the ends of the filled part as well.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(TeddTokens.surfaceSunken),
    ) {
        // The fill width is the animated fraction, so 2 of 5 done fills 40% of the track, sliding
        // there over 260 ms.
        Box(
            modifier = Modifier
                .fillMaxWidth(part)
                .fillMaxHeight()
                .background(TeddTokens.signatureGradient),
        )
    }
}

@Composable
private fun SubtaskRow(
    check: Pomodoro_check,
    compact: Boolean,
    onToggle: () -> Unit,
    onRemove: () -> Unit,
    onDetach: (() -> Unit)?,
) {
    // The checkbox, label colour and strike-through are all driven by this flag, which is derived
    // from the stored Long.
    val checked = check.checked != 0L
    // Compact mode uses a larger box, and the check icon scales with it at 60%: 18dp gives 10.8dp,
    // 15dp gives 9dp.
    val box = if (compact) 18.dp else 15.dp
    val interaction = remember { MutableInteractionSource() }
    // The whole row is the toggle target, and a null indication means a tap shows no ripple or
    // press highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(TeddTokens.rXs))
            .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
            .padding(vertical = if (compact) 7.dp else 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Case à cocher (carré arrondi, dégradé si coché).
        Box(
            modifier = Modifier
                .size(box)
                .clip(RoundedCornerShape(TeddTokens.rXs))
                .then(
                    if (checked) {
                        // A checked box is filled with the gradient and has no border.
                        Modifier.background(TeddTokens.signatureGradient, RoundedCornerShape(TeddTokens.rXs))
                    } else {
                        // An unchecked box is only a 1.5dp outline on a transparent background.
                        Modifier.border(1.5.dp, TeddTokens.inkSubtle, RoundedCornerShape(TeddTokens.rXs))
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) TeddIcon("check", Modifier, box * 0.6f, TeddTokens.onAction, 3.dp)
        }
        // Weight 1 lets the label take the remaining width, which pushes the badge and the buttons
        // to the row's end; long labels wrap to two lines, then get an ellipsis.
        Text(
            text = check.label,
            modifier = Modifier.weight(1f),
            color = if (checked) TeddTokens.inkMuted else TeddTokens.ink,
            fontSize = if (compact) 13.sp else 12.sp,
            textDecoration = if (checked) TextDecoration.LineThrough else TextDecoration.None,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Pastille d'origine pour les lignes rattachées à une source.
        subtaskSourceLabel(check.source_type)?.let { origin ->
            Text(
                text = origin,
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(TeddTokens.surfaceSunken, RoundedCornerShape(3.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = TeddTokens.inkMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp,
            )
        }
        // Bouton détacher, seulement si onDetach est fourni.
        onDetach?.let { doDetach ->
            val detachInteraction = remember { MutableInteractionSource() }
            // The detach and remove buttons use their own interaction sources and click handlers,
            // separate from the row's toggle.
            Box(
                modifier = Modifier
                    .size(if (compact) 28.dp else 20.dp)
                    .clip(RoundedCornerShape(TeddTokens.rXs))
                    .clickable(interactionSource = detachInteraction, indication = null, onClick = doDetach),
                contentAlignment = Alignment.Center,
            ) { TeddIcon("undo", Modifier, if (compact) 12.dp else 10.dp, TeddTokens.inkSubtle) }
        }
        val removeInteraction = remember { MutableInteractionSource() }
        // The remove button is always present. Its box is larger in compact mode (28dp against
        // 20dp) while the icon stays small.
        Box(
            modifier = Modifier
                .size(if (compact) 28.dp else 20.dp)
                .clip(RoundedCornerShape(TeddTokens.rXs))
                .clickable(interactionSource = removeInteraction, indication = null, onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) { TeddIcon("trash", Modifier, if (compact) 12.dp else 10.dp, TeddTokens.inkSubtle) }
    }
}

/**
 * Libellé d'origine affiché en pastille sur une ligne, ou null pour un
 * type d'origine absent ou inconnu.
 */
internal fun subtaskSourceLabel(sourceType: String?): String? = when (sourceType) {
    "action" -> "OBJ"
    "exercise" -> "EX"
    "exercise_task" -> "EX"
    "project_task" -> "PRJ"
    else -> null
}

/** Ligne de saisie d'une nouvelle sous-tâche (« + » + champ). */
@Composable
private fun SubtaskAdd(itemKey: String?, compact: Boolean, onAdd: (String) -> Unit) {
    // The draft is keyed to the item id of the first check, so a change of item starts from an
    // empty field. An empty list gives a null key.
    var draft by remember(itemKey) { mutableStateOf("") }
    // Called from the keyboard Done action only; the row has no separate submit button.
    fun submit() {
        val t = draft.trim()
        // Blank input is ignored and left in the field as typed, so "   " adds nothing, while "
        // Lire  " calls onAdd("Lire").
        if (t.isNotEmpty()) {
            onAdd(t)
            // The field is cleared only after a successful add, so the same subtask can't be added
            // twice with one Done action.
            draft = ""
        }
    }
    val size = if (compact) 13.sp else 12.sp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (compact) 7.dp else 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This box has the same size as a row checkbox, so the plus icon lines up with the
        // checkboxes above it.
        Box(modifier = Modifier.size(if (compact) 18.dp else 15.dp), contentAlignment = Alignment.Center) {
            TeddIcon("plus", Modifier, 11.dp, TeddTokens.inkMuted)
        }
        // singleLine with ImeAction.Done makes Enter end editing and submit, instead of inserting
        // a newline.
        BasicTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = TeddTokens.ink, fontSize = size),
            cursorBrush = SolidColor(TeddTokens.limeStrong),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            decorationBox = { inner ->
                if (draft.isEmpty()) {
                    // The placeholder shows only while the draft is empty, and it is drawn before
                    // inner() so the field and its cursor sit on top of it.
                    Text("Ajouter une sous-tâche…", color = TeddTokens.inkMuted, fontSize = size)
                }
                inner()
            },
        )
    }
}

/**
 * Chevron d'ouverture des sous-tâches d'une ligne, cliquable seulement
 * si `shown` ; `shown = false` rend une place vide de même taille.
 */
@Composable
fun SubtaskChevron(shown: Boolean, open: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // The box is always 16dp. When hidden it keeps the same space, so lines with and without
    // subtasks stay aligned.
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(RoundedCornerShape(TeddTokens.rXs))
            .then(if (shown) Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (shown) {
            // An open panel shows the down chevron, and a closed one shows the right chevron.
            TeddIcon(if (open) "chevron-down" else "chevron-right", Modifier, 11.dp, TeddTokens.inkMuted, 2.2.dp)
        }
    }
}
