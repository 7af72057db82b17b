/*
 * Renders the whole editor for one EditorState, and each field writes its value straight into that
 * state. Buttons either call AdminModel (closeEditor, saveEditor, switchLang, deleteEditor,
 * preview) or raise one of three confirm flags on ed. The confirm flags are read after the
 * scrolling column, so a raised flag shows its TeddConfirmDialog on the next recomposition.
 * Publish passes true to saveEditor and withdraw passes false, while the plain save button passes
 * null. Which fields appear depends on isPage, isArticle, isPiece and role. A snapshotFlow over
 * ed.fingerprint() drives the background autosave, keyed on ed so that opening another item
 * restarts it.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddConfirmDialog
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTagTone
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * L'éditeur d'une page, d'un article ou d'un projet du site : ses champs, son texte, ses images et ses
 * actions (enregistrer, mettre en ligne, retirer, effacer, changer de langue, aperçu).
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@Composable
fun EditorScreen(model: AdminModel, ed: EditorState, compact: Boolean) {
    // This scope belongs to the composition, so image picks launched from the buttons below are
    // cancelled if the editor leaves the screen.
    val scope = rememberCoroutineScope()
    // A draft that is not online is saved by itself two seconds after the last change.
    LaunchedEffect(ed) {
        // snapshotFlow re-reads fingerprint() whenever a state it touched changes, and it emits
        // only distinct values. mapLatest cancels the pending delay on each new value, so a value
        // reaches the collector only after 2000 ms with no further change; typing once a second
        // never triggers it. EditorSaveCollector receives each settled value and decides what to
        // do with it.
        snapshotFlow { ed.fingerprint() }.mapLatest { delay(2_000); it }.collect(EditorSaveCollector(ed, model))
    }
    // On compact screens the padding shrinks to s4 on every side, instead of s8 horizontally and
    // s6 vertically.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = if (compact) TeddSpace.s4 else TeddSpace.s8, vertical = if (compact) TeddSpace.s4 else TeddSpace.s6),
        verticalArrangement = Arrangement.spacedBy(TeddSpace.s4),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            TeddButton("Fermer", { model.closeEditor() }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "x")
            TeddTag("${kindLabel(ed.kind)} · ${ed.lang.uppercase()}")
            if (ed.online) TeddTag("En ligne", tone = TeddTagTone.Success, dot = true) else TeddTag("Brouillon", dot = true)
            // The status text follows a priority: a save in progress comes before unsaved changes,
            // which come before the last save time; when none of these applies the text is empty.
            Text(
                when {
                    ed.saving -> "Enregistrement…"
                    ed.dirty -> "Modifications non enregistrées"
                    // savedAtMs cannot be smart-cast inside the call, so ?: 0L supplies a non-null
                    // value; this branch is only reached after the non-null check.
                    ed.savedAtMs != null -> "Enregistré le ${formatDay(ed.savedAtMs ?: 0L)}"
                    else -> ""
                },
                color = TeddTokens.inkMuted, style = TeddType.caption,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalArrangement = Arrangement.spacedBy(TeddSpace.s2)) {
            // The plain save passes null, where the publish and withdraw dialogs pass true and
            // false; it needs ed.ready and no save in progress.
            TeddButton("Enregistrer", { model.saveEditor(null) }, size = TeddButtonSize.Sm, enabled = ed.ready && !ed.saving)
            // Only one of withdraw or publish is shown, chosen by ed.online, and each one only
            // raises a confirm flag. Publishing also requires ed.ready, but withdrawing does not,
            // so an online item can be withdrawn even when it is not ready.
            if (ed.online) TeddButton("Retirer du site", { ed.confirmWithdraw = true }, size = TeddButtonSize.Sm, enabled = !ed.saving)
            else TeddButton("Mettre en ligne", { ed.confirmPublish = true }, kind = TeddButtonKind.Primary, size = TeddButtonSize.Sm,
                enabled = ed.ready && !ed.saving)
            // The preview is built from the current fields, with no save first.
            TeddButton("Aperçu", { model.preview = ed.previewDoc() }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "eye")
            // The label names the other language: fr while editing en, en otherwise. The button is
            // enabled once the item has an id, or when the model already finds another version of
            // it.
            TeddButton("Version ${langName(if (ed.lang == "en") "fr" else "en")}", { model.switchLang(ed) },
                kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, enabled = ed.id != null || model.otherVersion(ed) != null)
            // Nothing is erased here; the item is only deleted when the confirmDelete dialog is
            // confirmed.
            TeddButton("Effacer", { ed.confirmDelete = true }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "trash")
        }
        ed.error?.let { FormError(it) }

        Column(Modifier.widthIn(max = 860.dp), verticalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
            TeddField("Titre", ed.title, {
                ed.title = it
                // The address follows the title until it is edited by hand.
                if (!ed.slugEdited) ed.slug = slugify(it)
            }, Modifier.fillMaxWidth())
            // Pages with a role show their path read-only. Typing an address sets slugEdited, so
            // later title changes stop rewriting the slug.
            if (ed.role == null) TeddField("Adresse", ed.slug, { ed.slug = it; ed.slugEdited = true }, Modifier.fillMaxWidth(),
                helper = ed.path)
            else Text(ed.path, color = TeddTokens.inkMuted, style = TeddType.monoSm)
            if (!ed.isPage) {
                // Pieces label this field as a subtitle and articles as a lead, but both are
                // stored in ed.subtitle.
                TeddField(if (ed.isPiece) "Sous-titre" else "Chapeau", ed.subtitle, { ed.subtitle = it }, Modifier.fillMaxWidth())
                TeddField("Résumé", ed.summary, { ed.summary = it }, Modifier.fillMaxWidth(), singleLine = false)
            }
            if (ed.isArticle) TeddField("Étiquettes", ed.tags, { ed.tags = it }, Modifier.fillMaxWidth(), helper = "Séparées par des virgules")
            if (ed.isPiece) Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s3)) {
                // Start and end are kept as the typed text; nothing here parses them or checks
                // their order.
                TeddField("Début", ed.dateStart, { ed.dateStart = it }, Modifier.weight(1f))
                TeddField("Fin", ed.dateEnd, { ed.dateEnd = it }, Modifier.weight(1f))
            }

            // The text, with an image inserted where the cursor is.
            TeddCard(Modifier.fillMaxWidth()) {
                // The field edits the state object ed.body directly, so keystrokes need no value
                // callback; BodyTextDecorator is given the same state.
                BasicTextField(
                    state = ed.body,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
                    textStyle = TeddType.bodyLg.copy(color = TeddTokens.ink),
                    decorator = BodyTextDecorator(ed.body),
                )
            }
            Text("${ed.words} mots · ${ed.readingMinutes} min de lecture", color = TeddTokens.inkMuted, style = TeddType.caption)
            // Picking suspends, so it runs in the composition scope; the button is disabled when
            // the platform offers no TeddImagePicker.pick.
            TeddButton("Insérer une image", { scope.launch { pickBodyImage(model, ed, ed.body) } }, size = TeddButtonSize.Sm,
                icon = "image", enabled = TeddImagePicker.pick != null)

            if (!ed.isPage) {
                Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Bottom) {
                    // The cover is a plain text field, so an address can be typed by hand as well
                    // as chosen with the button beside it.
                    TeddField("Couverture", ed.cover, { ed.cover = it }, Modifier.weight(1f))
                    TeddButton("Choisir", { scope.launch { pickCoverImage(model, ed) } }, size = TeddButtonSize.Sm,
                        enabled = TeddImagePicker.pick != null)
                }
                TeddField("Texte alternatif de la couverture", ed.coverAlt, { ed.coverAlt = it }, Modifier.fillMaxWidth())
            }
            if (ed.isPiece) {
                TeddField("Liens (« libellé | adresse », un par ligne)", ed.links, { ed.links = it }, Modifier.fillMaxWidth(), singleLine = false)
                // Each row captures its index i. Editing a caption replaces the pair at i and
                // keeps its url; Retirer removes index i, which moves every later image up by one.
                ed.images.forEachIndexed { i, (url, caption) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(TeddSpace.s2), verticalAlignment = Alignment.Bottom) {
                        Text(url, color = TeddTokens.inkMuted, style = TeddType.monoSm, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f))
                        TeddField("Légende", caption, { ed.images[i] = url to it }, Modifier.weight(1f))
                        TeddButton("Retirer", { ed.images.removeAt(i) }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
                    }
                }
                TeddButton("Ajouter une image", { scope.launch { pickPieceImage(model, ed) } }, size = TeddButtonSize.Sm,
                    icon = "plus", enabled = TeddImagePicker.pick != null)
            }
            if (ed.role == "home" || ed.role == "about") {
                // Shown for home and about only; each line is meant as "value | label", kept here
                // as raw text.
                TeddField("Chiffres (« valeur | libellé », un par ligne)", ed.stats, { ed.stats = it }, Modifier.fillMaxWidth(), singleLine = false)
            }
            if (ed.role == "home") {
                TeddField("Présentation de l'appli", ed.home.appLead, { ed.home.appLead = it }, Modifier.fillMaxWidth(), singleLine = false)
                TeddField("Points forts (un par ligne, quatre au plus)", ed.home.appPoints, { ed.home.appPoints = it }, Modifier.fillMaxWidth(), singleLine = false)
                TeddField("Appel : titre", ed.home.ctaTitle, { ed.home.ctaTitle = it }, Modifier.fillMaxWidth())
                TeddField("Appel : texte", ed.home.ctaBody, { ed.home.ctaBody = it }, Modifier.fillMaxWidth(), singleLine = false)
                TeddField("Appel : bouton", ed.home.ctaButton, { ed.home.ctaButton = it }, Modifier.fillMaxWidth())
            }
            if (ed.role == "about") {
                TeddField("E-mail", ed.about.email, { ed.about.email = it }, Modifier.fillMaxWidth())
                TeddField("Téléphone", ed.about.phone, { ed.about.phone = it }, Modifier.fillMaxWidth())
                TeddField("Liens (« libellé | adresse », un par ligne)", ed.about.links, { ed.about.links = it }, Modifier.fillMaxWidth(), singleLine = false)
            }
            TeddField("Titre pour les moteurs", ed.seoTitle, { ed.seoTitle = it }, Modifier.fillMaxWidth())
            TeddField("Description pour les moteurs", ed.seoDescription, { ed.seoDescription = it }, Modifier.fillMaxWidth(), singleLine = false)

            // What the page still lacks before going online.
            Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.s1)) {
                // Each entry holds a label, a state and an optional hint. Only Missing is drawn in
                // the danger colour, so a Missing entry labelled X with hint Y reads "✗ X — Y" in
                // red.
                ed.checklist().forEach { (label, state, hint) ->
                    val mark = when (state) {
                        CheckState.Done -> "✓"
                        CheckState.Warn -> "!"
                        CheckState.Missing -> "✗"
                        CheckState.Optional -> "·"
                    }
                    Text("$mark $label" + (hint?.let { " — $it" } ?: ""),
                        color = if (state == CheckState.Missing) TeddTokens.danger else TeddTokens.inkMuted, style = TeddType.caption)
                }
            }
        }
    }

    // Confirming clears the flag before calling saveEditor(true), so the dialog closes whatever
    // the save does.
    if (ed.confirmPublish) TeddConfirmDialog(
        title = "Mettre en ligne ?",
        message = "« ${ed.title} » sera lisible sur le site à l'adresse ${ed.path}.",
        confirmLabel = "Mettre en ligne",
        onConfirm = { ed.confirmPublish = false; model.saveEditor(true) },
        onDismiss = { ed.confirmPublish = false },
        danger = false,
    )
    // Withdrawing saves with false; the message tells the user the draft is kept.
    if (ed.confirmWithdraw) TeddConfirmDialog(
        title = "Retirer du site ?",
        message = "« ${ed.title} » ne sera plus lisible sur le site. Le brouillon reste.",
        confirmLabel = "Retirer",
        onConfirm = { ed.confirmWithdraw = false; model.saveEditor(false) },
        onDismiss = { ed.confirmWithdraw = false },
        danger = false,
    )
    // Unlike the other two dialogs, confirming here does not clear confirmDelete itself, and
    // danger keeps its default value.
    if (ed.confirmDelete) TeddConfirmDialog(
        title = "Effacer du serveur ?",
        message = "« ${ed.title} » sera effacé du serveur, dans cette langue. C'est définitif.",
        confirmLabel = "Effacer",
        onConfirm = { model.deleteEditor() },
        onDismiss = { ed.confirmDelete = false },
    )
}
