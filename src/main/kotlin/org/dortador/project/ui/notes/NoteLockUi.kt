/*
 * Provides two passphrase screens for notes: a dialog that locks a note, and the body shown in
 * place of a locked note, where the passphrase opens it. Both screens use SecretField, a masked
 * single-line field whose keyboard Done action calls the same submit function as the main button.
 * Locking is validated by lockNoteDialogSubmit, which writes the dialog's error and busy state and
 * then hands the draft title, the body text and the passphrase to model.lockNote. Unlocking calls
 * model.unlockNote. In both screens a busy flag stops a second request while a model callback is
 * pending, and in the dialog it also blocks dismissal.
 */
package org.dortador.project.ui.notes

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valriza.db.Note
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.teddOverlayShadow

/** Longueur minimale de la phrase secrète. */
private const val MIN_PASSPHRASE = 8

/**
 * A fixed 40dp masked field with a password keyboard and a Done action. The caller owns the value,
 * and every edit goes back through onChange.
 */
@Composable
private fun SecretField(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    val shape = RoundedCornerShape(TeddTokens.rSm)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(TeddTokens.surface, shape)
            .border(1.dp, TeddTokens.lineStrong, shape),
        singleLine = true,
        textStyle = TeddType.body.copy(color = TeddTokens.ink),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        visualTransformation = PasswordVisualTransformation(),
        cursorBrush = SolidColor(TeddTokens.ink),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = TeddSpace.s3), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn before inner(), so the editable text sits on top of it,
                // and it appears only while the value is empty.
                if (value.isEmpty()) Text(placeholder, color = TeddTokens.inkSubtle, style = TeddType.body)
                inner()
            }
        },
    )
}

// =============================================================================================
// Verrouillage — phrase demandée DEUX fois.
// =============================================================================================

/**
 * Valide les deux phrases puis verrouille la note ; [error] reçoit la raison d'un refus
 * (vide si aucune) et [busy] reste vrai pendant le chiffrement.
 */
internal fun lockNoteDialogSubmit(
    model: NotesModel,
    note: Note,
    draft: NoteDraft,
    first: MutableState<String>,
    second: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Validation runs on every call and overwrites any earlier message. Length is checked first,
    // so first "abc" with second "abd" reports the length rule. First "abcdefgh" with second
    // "abcdefgi" reports the mismatch, and a matching pair of eight or more characters clears the
    // error.
    error.value = when {
        first.value.length < MIN_PASSPHRASE -> "Huit caractères au moins."
        first.value != second.value -> "Les deux phrases ne sont pas identiques."
        else -> ""
    }
    // Stops on a validation failure, or when a lock request is still pending. If the inputs are
    // valid while busy, it returns without any message. A Done key pressed twice, or a button
    // tapped twice, therefore starts only one lockNote call.
    if (error.value.isNotEmpty() || busy.value) return
    // Set before the call and cleared in the callback. A null refusal means success and closes the
    // dialog; any other value is shown as the error text.
    busy.value = true
    // Le titre du brouillon part avec le chiffrement, dans le même appel.
    model.lockNote(note, draft.title, draft.body.text.toString(), first.value) { refusal ->
        busy.value = false
        if (refusal == null) onClose() else error.value = refusal
    }
}

@Composable
fun LockNoteDialog(model: NotesModel, note: Note, draft: NoteDraft, onClose: () -> Unit) {
    // Kept as MutableState objects rather than plain delegates, so that lockNoteDialogSubmit can
    // read and write them. The delegated vars below read and write these same states.
    val firstState = remember { mutableStateOf("") }
    val secondState = remember { mutableStateOf("") }
    // An empty string means no error.
    val errorState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var first by firstState
    var second by secondState
    var error by errorState
    val busy by busyState
    val shape = RoundedCornerShape(TeddTokens.rLg)

    // Both fields' Done actions and the Lock button refer to this one function, so they all follow
    // the same validation and busy rules.
    fun submit() = lockNoteDialogSubmit(model, note, draft, firstState, secondState, errorState, busyState, onClose)

    // Outside taps and back presses are ignored while encryption is pending. The Cancel button
    // follows the same rule.
    Dialog(
        onDismissRequest = { if (!busy) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Outer padding keeps the card off the window edges, because the platform default width is
        // turned off. The width is capped at 420dp.
        Column(
            modifier = Modifier.padding(TeddSpace.s4).widthIn(max = 420.dp).teddOverlayShadow(shape).background(TeddTokens.surfaceOverlay, shape).border(1.dp, TeddTokens.line, shape).padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Verrouiller la note", color = TeddTokens.ink, style = TeddType.title2)
            Text(
                "Le texte sera chiffré ici et sur le serveur ; le titre reste visible. La " +
                    "phrase n'est gardée nulle part : oubliée, la note ne s'ouvrira plus.",
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
            // Any edit to either field clears the current error, so a message stays only until the
            // user starts typing again.
            SecretField(first, "Phrase secrète", { first = it; error = "" }, ::submit)
            SecretField(second, "La même, encore", { second = it; error = "" }, ::submit)
            // An empty string means no error, so nothing is composed in that case.
            error.takeIf { it.isNotEmpty() }?.let { Text(it, color = TeddTokens.danger, style = TeddType.caption) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The label changes while busy, but taps still reach submit, which ignores them
                // until the callback runs.
                TeddButton(if (busy) "Chiffrement…" else "Verrouiller", onClick = ::submit, modifier = Modifier.weight(1f), kind = TeddButtonKind.Primary, size = TeddButtonSize.Md, icon = "lock")
                TeddButton("Annuler", onClick = { if (!busy) onClose() }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Md)
            }
        }
    }
}

// =============================================================================================
// Corps de note verrouillée — icône, phrase, Ouvrir.
// =============================================================================================

@Composable
fun LockedNoteBody(model: NotesModel, note: Note) {
    // Each remembered value is keyed by note.id, so moving to another note resets the passphrase,
    // the error and the busy flag.
    val passphrase = remember(note.id) { mutableStateOf("") }
    var error by remember(note.id) { mutableStateOf<String?>(null) }
    var busy by remember(note.id) { mutableStateOf(false) }
    val shape = RoundedCornerShape(TeddTokens.rMd)

    fun submit() {
        // An empty passphrase is ignored with no message, unlike the lock dialog. A pending unlock
        // also blocks a repeat.
        if (passphrase.value.isEmpty() || busy) return
        busy = true
        // The callback reports only success or failure. On success this code just clears busy, and
        // on failure it shows a fixed message.
        model.unlockNote(note, passphrase.value) { ok ->
            busy = false
            if (!ok) error = "Ce n'est pas la bonne phrase."
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).background(TeddTokens.surfaceSunken, shape).padding(TeddSpace.s6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TeddIcon("lock", size = 28.dp, color = TeddTokens.inkMuted)
        Text("Note verrouillée", color = TeddTokens.ink, style = TeddType.title2)

        // Sans chiffrement sur cette plateforme, aucun champ de saisie n'est proposé.
        if (!NoteLock.available) {
            Text(
                "Elle s'ouvre sur Android et sur ordinateur ; le chiffrement n'est pas encore " +
                    "disponible ici.",
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
            // Ends the column early, so on platforms without encryption neither the field nor the
            // Open button is ever composed.
            return@Column
        }

        Box(Modifier.widthIn(max = 320.dp)) {
            SecretField(
                value = passphrase.value,
                placeholder = "Phrase secrète",
                onChange = { passphrase.value = it; error = null },
                onDone = ::submit,
            )
        }
        error?.let { Text(it, color = TeddTokens.danger, style = TeddType.caption) }
        // Shows an opening label while busy. Taps during that time do nothing, because submit
        // returns early.
        TeddButton(if (busy) "Ouverture…" else "Ouvrir", onClick = ::submit, kind = TeddButtonKind.Primary, size = TeddButtonSize.Md, icon = "lock")
        Text("Elle se referme dès que tu la quittes.", color = TeddTokens.inkSubtle, style = TeddType.caption)
    }
}
