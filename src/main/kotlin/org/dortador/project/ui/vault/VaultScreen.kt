/*
 * Shows the vault screen and picks one of five states from the shared VaultModel: crypto
 * unavailable, loading, create a keychain, unlock the selected keychain, or the open keychain with
 * its entries. All vault state lives in that model. The child composables read its fields and call
 * its actions, and setting fields such as creating, draft, search, selectedItemId or the
 * confirmDelete pair is how they switch views. Only typed passwords, dialog flags and pasted text
 * stay in local remembered state. The layout wraps the same body in a bottom nav when the window
 * is compact, or in the settings drawer and a nav rail when it is wide.
 */
package org.dortador.project.ui.vault

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.dortador.project.db.TeddRepositories
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddSearchField
import org.dortador.project.ui.TeddSnackbarHost
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.adaptive.WindowClass
import org.dortador.project.ui.nav.Section
import org.dortador.project.ui.nav.TeddBottomNav
import org.dortador.project.ui.nav.TeddNavRail
import org.dortador.project.ui.settings.SettingsDrawerHost
import org.dortador.project.ui.settings.rememberSettingsDrawer
import org.dortador.project.ui.teddPasswordTransformation
import org.dortador.project.vault.Vault
import org.dortador.project.vault.VaultCipher
import org.dortador.project.vault.VaultFormat

/**
 * Le coffre : trousseaux (création, déverrouillage, verrou, protection, suppression)
 * et leurs entrées chiffrées (liste, recherche, brouillon, collage, suppression).
 */
@Composable
fun VaultScreen(
    repos: TeddRepositories,
    onNavigate: (Section) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Every branch below gets this one model, so a view change made in one child, for example
    // creating = true, is what makes the when below choose a different child.
    val model = rememberVaultModel(repos)
    // Remembered here at the top level rather than inside the wide branch, so the drawer state
    // survives a switch between compact and wide layouts.
    val drawer = rememberSettingsDrawer()
    val kc = model.selectedKeychain

    // Un trousseau sans passphrase s'ouvre tout seul avec le secret de l'appareil.
    LaunchedEffect(kc?.id, model.unlocked) {
        // The effect restarts only when the selected id or the unlocked flag changes. If the
        // empty-passphrase unlock fails, neither key changes, so it is not retried until another
        // keychain is selected. UnlockKeychain meanwhile shows "Ouverture…" or its error text.
        if (kc != null && !model.unlocked && Vault.isAuto(kc.kdf)) model.unlock("")
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(TeddTokens.bg)) {
        // Decided from the constraint width, so resizing the window can move the same model
        // between the two layouts.
        val compact = WindowClass.of(maxWidth) == WindowClass.Compact
        val body: @Composable (Modifier) -> Unit = { m ->
            Box(m) {
                // The order of these checks matters. Unavailable crypto wins over everything, and
                // loading wins over the empty list. With no keychains at all, CreateKeychain shows
                // even when creating is false.
                when {
                    !VaultCipher.isAvailable -> ComposableSingletonsVaultScreen.unavailable()
                    !model.loaded -> Column(Modifier.padding(TeddSpace.s8)) {
                        ComposableSingletonsVaultScreen.openingText(this)
                    }
                    model.keychains.isEmpty() || model.creating -> CreateKeychain(model)
                    !model.unlocked -> UnlockKeychain(model)
                    else -> VaultBody(model, compact)
                }
                // Placed after the branch in the same Box, so the snackbar draws over whichever
                // state is showing.
                TeddSnackbarHost(model.snackbar)
            }
        }
        // weight(1f) gives the body all space left after the bottom nav (compact) or the rail
        // (wide).
        if (compact) {
            Column(Modifier.fillMaxSize()) {
                body(Modifier.weight(1f).fillMaxWidth())
                TeddBottomNav(Section.Vault, onNavigate)
            }
        } else {
            SettingsDrawerHost(drawer, onNavigate) {
                Row(Modifier.fillMaxSize()) {
                    // The settings drawer can only be opened from the rail, so it is reachable in
                    // the wide layout only.
                    TeddNavRail(Section.Vault, onNavigate, OpenSettingsDrawer(drawer))
                    body(Modifier.weight(1f).fillMaxSize())
                }
            }
        }
    }

    // Both confirmation dialogs sit outside the layout box and show whenever the model holds a
    // target. Dismissing one just clears that field.
    model.confirmDeleteItem?.let { e ->
        TeddConfirmDialog(
            title = "Supprimer l'entrée ?",
            message = "« ${e.entry.title.ifBlank { "Sans titre" }} » sera supprimée.",
            confirmLabel = "Supprimer",
            onConfirm = { model.deleteItem(e) },
            onDismiss = { model.confirmDeleteItem = null },
        )
    }
    model.confirmDeleteKeychain?.let { k ->
        TeddConfirmDialog(
            title = "Supprimer le trousseau ?",
            message = "« ${k.name} » et toutes ses entrées seront supprimés.",
            confirmLabel = "Supprimer",
            onConfirm = { model.deleteKeychain(k) },
            onDismiss = { model.confirmDeleteKeychain = null },
        )
    }
}

/** Shown when this platform has no vault crypto. */
@Composable
internal fun Unavailable() {
    Column(Modifier.padding(TeddSpace.s8), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        Text("Coffre indisponible", style = TeddType.title2, color = TeddTokens.ink)
        Text("Le chiffrement n'est pas disponible sur cet appareil.", style = TeddType.body, color = TeddTokens.inkMuted)
    }
}

/**
 * Centers its content in a column capped at 420dp, for the create and unlock forms.
 */
@Composable
private fun Gate(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(TeddSpace.s6), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) { content() }
    }
}

@Composable
private fun CreateKeychain(model: VaultModel) {
    // These fields are remembered locally, so they reset when CreateKeychain leaves composition,
    // for example after Cancel.
    var name by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Gate {
        Text("Nouveau trousseau", style = TeddType.title1, color = TeddTokens.ink)
        Text(
            "Sans mot de passe, il s'ouvre avec le secret de cet appareil.",
            style = TeddType.body, color = TeddTokens.inkMuted,
        )
        TeddField("Nom", name, { name = it }, placeholder = "Trousseau")
        TeddField("Mot de passe (facultatif)", pass, { pass = it }, visualTransformation = teddPasswordTransformation())
        // The confirm field appears only once a password is typed. If the password is cleared
        // later, the old confirm value stays but no longer counts, because mismatch needs a
        // non-empty pass.
        if (pass.isNotEmpty()) {
            TeddField("Confirmer", confirm, { confirm = it }, visualTransformation = teddPasswordTransformation())
        }
        // With pass "abc" and confirm "", mismatch is true, so Create is disabled, but no message
        // shows until confirm has text, as with "ab". A model error always replaces the mismatch
        // message.
        val mismatch = pass.isNotEmpty() && pass != confirm
        (model.error ?: if (mismatch && confirm.isNotEmpty()) "Les mots de passe diffèrent" else null)?.let {
            Text(it, style = TeddType.caption, color = TeddTokens.danger)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Cancel only appears when there is a keychain to go back to. Without one, the when in
            // VaultScreen would show this form again anyway.
            if (model.keychains.isNotEmpty()) {
                TeddButton("Annuler", onClick = { model.creating = false }, kind = TeddButtonKind.Ghost)
            }
            // The button checks only busy and mismatch, so an empty name and an empty password are
            // both passed on to model.create.
            TeddButton(
                "Créer", onClick = { model.create(name, pass) }, kind = TeddButtonKind.Primary,
                enabled = !model.busy && !mismatch,
            )
        }
    }
}

@Composable
private fun UnlockKeychain(model: VaultModel) {
    // Renders nothing when no keychain is selected.
    val kc = model.selectedKeychain ?: return
    // Keyed on the keychain id, so switching tabs clears the typed password.
    var pass by remember(kc.id) { mutableStateOf("") }
    Gate {
        KeychainTabs(model)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            ComposableSingletonsVaultScreen.lockIcon()
            Text(kc.name, style = TeddType.title1, color = TeddTokens.ink)
        }
        // A keychain without a passphrase gets no password field. It shows "Ouverture…" while
        // VaultScreen's effect unlocks it, and any model error replaces that with a fixed message
        // rather than the error itself.
        if (Vault.isAuto(kc.kdf)) {
            Text(
                model.error?.let { "Créé sans mot de passe sur un autre appareil : il ne s'ouvre que là-bas." }
                    ?: "Ouverture…",
                style = TeddType.body, color = TeddTokens.inkMuted,
            )
        } else {
            TeddField("Mot de passe", pass, { pass = it }, visualTransformation = teddPasswordTransformation())
            model.error?.let { Text(it, style = TeddType.caption, color = TeddTokens.danger) }
            TeddButton("Déverrouiller", onClick = { model.unlock(pass) }, kind = TeddButtonKind.Primary, enabled = !model.busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Setting creating makes VaultScreen show CreateKeychain while keychains already
            // exist.
            TeddButton("Nouveau trousseau", onClick = { model.creating = true }, kind = TeddButtonKind.Ghost, icon = "plus")
            TeddButton("Supprimer", onClick = { model.confirmDeleteKeychain = kc }, kind = TeddButtonKind.Ghost, icon = "trash")
        }
    }
}

@Composable
private fun KeychainTabs(model: VaultModel) {
    // Tabs appear only with two or more keychains. A tab shows a lock icon when isUnlocked is
    // false for its id.
    if (model.keychains.size < 2) return
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
        for (k in model.keychains) {
            TeddButton(
                k.name, onClick = { model.select(k.id) },
                kind = if (k.id == model.selectedKeychain?.id) TeddButtonKind.Primary else TeddButtonKind.Secondary,
                icon = if (model.isUnlocked(k.id)) null else "lock",
            )
        }
    }
}

@Composable
private fun VaultBody(model: VaultModel, compact: Boolean) {
    val kc = model.selectedKeychain ?: return
    // Dialog flags are local to the body, so they reset whenever the body leaves composition.
    var protecting by remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    // The search is trimmed and matched case-insensitively as a substring of title, username, URL
    // or notes. The secret and content are never searched. For example, "  mail " matches the
    // title "Gmail".
    val entries = model.openEntries().filter { e ->
        val q = model.search.trim()
        q.isEmpty() || listOf(e.entry.title, e.entry.username, e.entry.url, e.entry.notes)
            .any { it.contains(q, ignoreCase = true) }
    }
    val pad = if (compact) TeddSpace.s4 else TeddSpace.s8
    Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            Text(kc.name, style = TeddType.title1, color = TeddTokens.ink, modifier = Modifier.weight(1f))
            // A passphrase-less keychain offers Protéger in place of Verrouiller, so it has no
            // lock button here.
            if (model.selectedIsAuto) {
                TeddButton("Protéger", onClick = { protecting = true }, icon = "lock")
            } else {
                TeddButton("Verrouiller", onClick = { model.lock() }, icon = "lock")
            }
            TeddButton("Trousseau", onClick = { model.creating = true }, kind = TeddButtonKind.Ghost, icon = "plus")
            TeddIconButton(onClick = { model.confirmDeleteKeychain = kc }) { ComposableSingletonsVaultScreen.trashIcon() }
        }
        KeychainTabs(model)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TeddSearchField(model.search, { model.search = it }, "Rechercher", Modifier.weight(1f))
            TeddButton("Coller", onClick = { pasting = true }, kind = TeddButtonKind.Ghost)
            TeddButton("Entrée", onClick = { model.newEntry() }, kind = TeddButtonKind.Primary, icon = "plus")
        }
        val draft = model.draft
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s4)) {
            // In compact mode an open draft replaces the list. In wide mode the list and a 380dp
            // editor sit side by side.
            if (!compact || draft == null) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
                ) {
                    // A blank search gives "Aucune entrée.", and a search with no hits gives
                    // "Aucun résultat.".
                    if (entries.isEmpty()) {
                        Text(
                            if (model.search.isBlank()) "Aucune entrée." else "Aucun résultat.",
                            style = TeddType.body, color = TeddTokens.inkMuted,
                        )
                    }
                    for (e in entries) EntryRow(model, e)
                }
            }
            if (draft != null) {
                EntryEditor(model, draft, Modifier.then(if (compact) Modifier.fillMaxWidth() else Modifier.width(380.dp)))
            }
        }
    }
    // The dialogs are composed after the Column, so they open over the body. Each closes by
    // resetting its own local flag.
    if (protecting) ProtectDialog(model) { protecting = false }
    // The pasted text goes to model.newEntryFrom, and the dialog closes after that call returns.
    if (pasting) PasteDialog(onDismiss = { pasting = false }) { model.newEntryFrom(it); pasting = false }
}

@Composable
private fun EntryRow(model: VaultModel, e: OpenEntry) {
    // Clicking the selected row sets selectedItemId to null, so a second click collapses it.
    val selected = model.selectedItemId == e.row.id
    val clipboard = LocalClipboardManager.current
    val shape = RoundedCornerShape(TeddTokens.rSm)
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) TeddTokens.surfaceSunken else TeddTokens.surface, shape)
            .border(BorderStroke(1.dp, TeddTokens.line), shape)
            .clickable { model.selectedItemId = if (selected) null else e.row.id }
            .padding(TeddSpace.s3),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s1),
    ) {
        Text(e.entry.title.ifBlank { "Sans titre" }, style = TeddType.bodyStrong, color = TeddTokens.ink)
        if (e.entry.username.isNotBlank()) Text(e.entry.username, style = TeddType.caption, color = TeddTokens.inkMuted)
        // URL, notes, content and actions are shown only for the selected row.
        if (selected) {
            if (e.entry.url.isNotBlank()) Text(e.entry.url, style = TeddType.caption, color = TeddTokens.inkMuted)
            if (e.entry.notes.isNotBlank()) Text(e.entry.notes, style = TeddType.body, color = TeddTokens.ink)
            if (e.entry.content.isNotBlank()) {
                // The format label shows only when the content is not blank.
                Text(VaultFormat.of(e.entry.format).label, style = TeddType.caption, color = TeddTokens.inkMuted)
                Text(e.entry.content, style = TeddType.mono, color = TeddTokens.ink)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
                if (e.entry.secret.isNotEmpty()) {
                    // The secret is written to the system clipboard, and a snackbar confirms. The
                    // button needs a non-empty secret, so a secret of spaces still shows it.
                    TeddButton("Copier le secret", onClick = {
                        clipboard.setText(AnnotatedString(e.entry.secret))
                        model.snackbar.show("Secret copié")
                    }, kind = TeddButtonKind.Ghost)
                }
                // Hands the entry to the model, which sets the draft that VaultBody then shows in
                // the editor.
                TeddButton("Modifier", onClick = { model.edit(e) }, kind = TeddButtonKind.Ghost)
                TeddButton("Supprimer", onClick = { model.confirmDeleteItem = e }, kind = TeddButtonKind.Ghost, icon = "trash")
            }
        }
    }
}

@Composable
private fun EntryEditor(model: VaultModel, d: EntryDraft, modifier: Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s2),
    ) {
        // The heading depends only on d.isNew.
        Text(if (d.isNew) "Nouvelle entrée" else "Modifier l'entrée", style = TeddType.title2, color = TeddTokens.ink)
        TeddField("Titre", d.title, { d.title = it })
        TeddField("Identifiant", d.username, { d.username = it })
        TeddField(
            "Secret", d.secret, { d.secret = it },
            visualTransformation = teddPasswordTransformation(),
            trailingContent = {
                TeddButton("Générer", onClick = { d.secret = model.generateSecret() }, kind = TeddButtonKind.Ghost)
            },
        )
        TeddField("URL", d.url, { d.url = it })
        TeddField("Notes", d.notes, { d.notes = it })
        Text("Contenu", style = TeddType.label, color = TeddTokens.ink)
        MultilineBox(d.content, { d.content = it })
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
            // One button per VaultFormat entry, and the one equal to d.format is drawn as Primary.
            for (f in VaultFormat.entries) {
                TeddButton(
                    f.label, onClick = { d.format = f },
                    kind = if (d.format == f) TeddButtonKind.Primary else TeddButtonKind.Ghost,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // Clearing the draft closes the editor, and in compact mode it brings the list back.
            TeddButton("Annuler", onClick = { model.draft = null }, kind = TeddButtonKind.Ghost)
            TeddButton("Enregistrer", onClick = { model.saveDraft() }, kind = TeddButtonKind.Primary)
        }
    }
}

/**
 * A bordered, monospaced text box at least 96dp tall, used for entry content and pasted text.
 */
@Composable
private fun MultilineBox(value: String, onChange: (String) -> Unit) {
    val shape = RoundedCornerShape(TeddTokens.rSm)
    BasicTextField(
        value, onChange,
        textStyle = TeddType.mono.copy(color = TeddTokens.ink),
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp)
            .background(TeddTokens.surface, shape).border(1.dp, TeddTokens.lineStrong, shape)
            .padding(TeddSpace.s2),
    )
}

@Composable
private fun DialogCard(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Tapping outside or pressing back calls onDismiss through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(TeddTokens.rLg)
        Column(
            Modifier.width(420.dp).background(TeddTokens.surfaceOverlay, shape)
                .border(1.dp, TeddTokens.line, shape).padding(TeddSpace.s6),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.s3),
        ) { content() }
    }
}

@Composable
private fun ProtectDialog(model: VaultModel, onDismiss: () -> Unit) {
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    DialogCard(onDismiss) {
        Text("Protéger par un mot de passe", style = TeddType.title2, color = TeddTokens.ink)
        Text("Il s'ouvrira alors sur tous tes appareils avec ce mot de passe.", style = TeddType.body, color = TeddTokens.inkMuted)
        TeddField("Mot de passe", pass, { pass = it }, visualTransformation = teddPasswordTransformation())
        TeddField("Confirmer", confirm, { confirm = it }, visualTransformation = teddPasswordTransformation())
        // The length warning shows only once something is typed. The button needs both the minimum
        // length and a matching confirmation.
        val short = pass.length < Vault.MIN_PASSPHRASE_LENGTH
        if (pass.isNotEmpty() && short) {
            Text("${Vault.MIN_PASSPHRASE_LENGTH} caractères au moins.", style = TeddType.caption, color = TeddTokens.danger)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TeddButton("Annuler", onClick = onDismiss, kind = TeddButtonKind.Ghost)
            // The dialog closes right after model.protect is called, whatever that call does.
            TeddButton(
                "Protéger", onClick = { model.protect(pass); onDismiss() }, kind = TeddButtonKind.Primary,
                enabled = !short && pass == confirm,
            )
        }
    }
}

@Composable
private fun PasteDialog(onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current
    // The clipboard is read once when the dialog first composes. Later clipboard changes do not
    // refresh the text, and an empty or non-text clipboard starts it empty.
    var text by remember { mutableStateOf(clipboard.getText()?.text.orEmpty()) }
    DialogCard(onDismiss) {
        Text("Entrée depuis un texte collé", style = TeddType.title2, color = TeddTokens.ink)
        MultilineBox(text) { text = it }
        Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TeddButton("Annuler", onClick = onDismiss, kind = TeddButtonKind.Ghost)
            // Create stays disabled for empty or whitespace-only text.
            TeddButton("Créer", onClick = { onDone(text) }, kind = TeddButtonKind.Primary, enabled = text.isNotBlank())
        }
    }
}
