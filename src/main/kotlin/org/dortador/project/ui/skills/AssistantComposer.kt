/*
 * Renders the assistant's input card and the session-rename dialog, both reading and writing state
 * held on an AssistantModel. The composer binds its text field to model.draft, caps it at 2000
 * characters, and sends through model.send(resources, sources), either from the button or from
 * Enter when the platform submits on Enter. The rename dialog is shown only while model.renaming
 * is non-null, edits model.renameText, and ends through cancelRename or commitRename. When reduced
 * motion is on, the dialog animations fall back to a short tween.
 */
package org.dortador.project.ui.skills

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.valriza.db.Skill_resource
import org.dortador.project.resources.ResourceRules
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType


/**
 * Zone de saisie en bas de l'historique : une carte surface-1 arrondie (rXl, filet)
 * avec un champ de texte, le compteur de caractères et la rangée d'actions — rappel
 * à gauche « Entrée envoie · ↵ saut de ligne », Clear (secondary) et « Envoyer »
 * (désactivé si vide, « Demande… » pendant l'envoi).
 */
@Composable
private fun Composer(model: AssistantModel) {
    // These values are read once per composition, so the Enter path and the button path pass the
    // same resources and sources to send.
    val resources = model.resources
    val sources = model.sources
    val sending = model.sending
    val platform = currentPlatform()
    // This one limit drives both the truncation in onValueChange and the counter text, so changing
    // it updates both.
    val maxChars = 2000

    Column(
        Modifier.fillMaxWidth()
            .background(TeddTokens.surface1, RoundedCornerShape(TeddTokens.rXl))
            .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rXl)),
    ) {
        // Edits are cut with take(maxChars), so pasting 2500 characters keeps only the first 2000.
        // The field is disabled while sending, and its height is pinned at exactly 116 dp.
        BasicTextField(
            value = model.draft,
            onValueChange = { model.draft = it.take(maxChars) },
            enabled = !sending,
            cursorBrush = SolidColor(TeddTokens.accent),
            textStyle = TeddType.body.copy(color = TeddTokens.ink),
            modifier = Modifier.fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 14.dp)
                .heightIn(min = 116.dp, max = 116.dp)
                .onPreviewKeyEvent {
                    val e = it
                    // Main-keyboard Enter and numpad Enter are treated the same.
                    val enterOrNumpad = e.key == Key.Enter ||
                        e.key == Key.NumPadEnter
                    // Only KeyDown triggers a send, so the matching KeyUp passes through. With
                    // Shift held, or on a platform whose submitsOnEnter is false, the handler
                    // returns false and the field inserts a newline as usual.
                    if (
                        e.type == KeyEventType.KeyDown && enterOrNumpad &&
                        !e.isShiftPressed && platform.submitsOnEnter
                    ) {
                        // Returning true consumes the key event, so the Enter that triggered the
                        // send is not also typed into the draft.
                        model.send(resources, sources); true
                    } else false
                },
            decorationBox = { inner ->
                if (model.draft.isEmpty()) {
                    // The placeholder is drawn beneath the inner field only while the draft is
                    // empty, and it disappears with the first character typed.
                    Text("Ta question…", color = TeddTokens.inkSubtle, fontSize = 14.sp)
                }
                inner()
            },
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // weight(1f) gives this hint row all leftover width, which pushes Clear and Envoyer to
            // the right edge.
            Row(
                Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Shows the current length against the cap, for example "37/2000". Because of the
                // truncation above, the first number never exceeds the second.
                Text(
                    "${model.draft.length}/$maxChars",
                    color = TeddTokens.inkSubtle, style = TeddType.caption,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Entrée envoie", color = TeddTokens.inkMuted,
                    fontSize = 11.sp, fontFamily = TeddType.monoFamily,
                )
                Spacer(Modifier.width(1.dp))
                Text("·", color = TeddTokens.inkSubtle, fontSize = 11.sp)
                Spacer(Modifier.width(1.dp))
                // The newline hint is the label from shortModifierLabel() followed by the return
                // glyph.
                Text(
                    "${shortModifierLabel()}↵", color = TeddTokens.inkSubtle,
                    fontSize = 11.sp, fontFamily = TeddType.monoFamily,
                )
                Spacer(Modifier.width(1.dp))
                Text(
                    "saut de ligne", color = TeddTokens.inkSubtle,
                    fontSize = 11.sp, fontFamily = TeddType.monoFamily,
                )
            }
            TeddButton("Clear", { model.clear() }, kind = TeddButtonKind.Secondary)
            // The button is enabled only when not sending and the trimmed draft is non-empty, so a
            // draft of only spaces keeps it disabled. Its label switches to "Demande…" for the
            // duration of the send.
            TeddButton(
                text = if (sending) "Demande…" else "Envoyer",
                onClick = { model.send(resources, sources) },
                enabled = !sending && model.draft.trim().isNotEmpty(),
            )
        }
    }
}

/**
 * Dialogue de renommage de la session : Entrée soumet, l'ouverture donne le focus
 * au champ.
 */
@Composable
private fun RenameConversationDialog(model: AssistantModel) {
    // Nothing is composed while no session is being renamed. The target is used only to key the
    // focus effect below.
    val target = model.renaming ?: return
    // The entry animation is a no-bounce, medium-low-stiffness spring, and the exit is a SHORT_MS
    // tween with FastOutSlowIn easing. Under reduced motion, both become a plain SHORT_MS tween.
    val dialogEntryAnimationSpec =
        if (isMotionReduced()) tween<Float>(TeddMotion.SHORT_MS)
        else spring<Float>(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessMediumLow,
        )
    val dialogExitAnimationSpec =
        if (isMotionReduced()) tween<Float>(TeddMotion.SHORT_MS)
        else tween<Float>(TeddMotion.SHORT_MS, easing = FastOutSlowInEasing)
    // open is always true because this point is reached only when renaming is set. Dismissing by
    // any route maps to cancelRename.
    Catalyst.Dialog(
        open = true,
        onDismiss = { model.cancelRename() },
        size = Catalyst.DialogSize.Sm,
        title = "Renommer la session",
        entryAnimationSpec = dialogEntryAnimationSpec,
        exitAnimationSpec = dialogExitAnimationSpec,
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val focus = remember { FocusRequester() }
                // Keyed on target.id, so focus is requested again when a different session is
                // opened for renaming. runCatching swallows any exception from requestFocus
                // instead of letting it escape the effect.
                LaunchedEffect(target.id) { runCatching { focus.requestFocus() } }
                // Enter in this single-line input commits the rename through onSubmit, the same
                // action as the Enregistrer button.
                Catalyst.TextInput(
                    value = model.renameText,
                    onValueChange = { model.renameText = it },
                    placeholder = "Nom de la session",
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    onSubmit = { model.commitRename() },
                )
                // Static helper text only; it does not depend on the model.
                Text(
                    "Donne un titre clair à la session pour la retrouver dans la liste.",
                    color = TeddTokens.inkMuted, style = TeddType.bodySm,
                )
            }
        },
        footer = {
            Catalyst.Button(onClick = { model.cancelRename() }, kind = Catalyst.ButtonKind.Outline, label = "Annuler")
            Catalyst.Button(
                onClick = { model.commitRename() },
                kind = Catalyst.ButtonKind.Primary,
                label = "Enregistrer",
                disabled = model.renameText.isBlank(),
            )
        },
    )
}
