/*
 * Dialog editors for portfolio families, competences, criteria and pieces. Each editor keeps its
 * draft fields in state remembered with the existing row as key, so opening another row starts a
 * fresh form. EditorFrame wraps each form in a bounded, scrollable dialog, and EditorActions
 * supplies the save and cancel buttons. Cancelling or dismissing sets model.editor to null, and
 * saving passes the drafts to the matching model.save* method. The piece editor also stores picked
 * images right away, under a piece id fixed when the dialog opens.
 */
package org.dortador.project.ui.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valriza.db.Competence
import com.valriza.db.Competence_criterion
import com.valriza.db.Competence_family
import com.valriza.db.Portfolio_piece
import kotlinx.coroutines.launch
import org.dortador.project.db.newId
import org.dortador.project.db.repo.PieceCompetenceRef
import org.dortador.project.portfolio.CompetenceLevel
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.portfolio.PieceLink
import org.dortador.project.portfolio.PieceStatus
import org.dortador.project.portfolio.PortfolioCodecs
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddField
import org.dortador.project.ui.TeddIconButton
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.admin.TeddImagePicker

/** Shared frame of the editors: a bounded, scrollable card. */
@Composable
private fun EditorFrame(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Any dismiss request runs the same onClose as "Annuler", so unsaved drafts are dropped either
    // way.
    Dialog(onDismissRequest = onClose) {
        // Modifier order matters here. The 16dp outer padding comes before background and border,
        // so that margin stays transparent. verticalScroll comes before the inner 24dp padding, so
        // the padding scrolls with the content.
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(16.dp).heightIn(max = 760.dp)
                .background(TeddTokens.surfaceOverlay, RoundedCornerShape(TeddTokens.rLg))
                .border(1.dp, TeddTokens.line, RoundedCornerShape(TeddTokens.rLg))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = TeddType.title2, color = TeddTokens.ink)
            content()
        }
    }
}

/** Save / cancel row; save is off while [canSave] is false. */
@Composable
private fun EditorActions(canSave: Boolean, onSave: () -> Unit, onClose: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the save button takes weight, so it fills the free width while "Annuler" keeps its
        // own size.
        TeddButton("Enregistrer", onSave, kind = TeddButtonKind.Primary, enabled = canSave, modifier = Modifier.weight(1f))
        TeddButton("Annuler", onClose, kind = TeddButtonKind.Ghost)
    }
}

/** One choice among [options] (null = none), drawn as a row of small buttons. */
@Composable
private fun <T> ChoiceRow(label: String, options: List<Pair<T, String>>, selected: T?, onSelect: (T?) -> Unit) {
    Text(label, style = TeddType.label, color = TeddTokens.inkMuted)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Options match by ==. If selected is a non-null id that is not among the options, no
        // button is highlighted at all.
        TeddButton("Aucun", { onSelect(null) }, kind = if (selected == null) TeddButtonKind.Secondary else TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        options.forEach { (value, text) ->
            TeddButton(text, { onSelect(value) }, kind = if (value == selected) TeddButtonKind.Secondary else TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
    }
}

@Composable
internal fun FamilyEditorDialog(existing: Competence_family?, model: PortfolioModel) {
    // The key is existing, so drafts survive recomposition but reset when a different family is
    // edited.
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var description by remember(existing) { mutableStateOf(existing?.description ?: "") }
    // A new family starts with a preset colour and icon. Both are saved as typed after trimming,
    // with no format check.
    var color by remember(existing) { mutableStateOf(existing?.color ?: "#22508A") }
    var icon by remember(existing) { mutableStateOf(existing?.icon ?: "target") }
    val close = { model.editor = null }
    EditorFrame(if (existing == null) "Nouvelle famille" else "Modifier la famille", close) {
        TeddField("Nom", name, { name = it })
        TeddField("Description", description, { description = it }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TeddField("Couleur", color, { color = it }, modifier = Modifier.weight(1f))
            TeddField("Icône", icon, { icon = it }, modifier = Modifier.weight(1f))
        }
        // Only the name has to be non-blank. The other fields may be saved empty.
        EditorActions(name.isNotBlank(), { model.saveFamily(existing, name.trim(), description.trim(), color.trim(), icon.trim()) }, close)
    }
}

@Composable
internal fun CompetenceEditorDialog(existing: Competence?, familyId: String?, model: PortfolioModel) {
    var name by remember(existing) { mutableStateOf(existing?.name ?: "") }
    var description by remember(existing) { mutableStateOf(existing?.description ?: "") }
    // The starting family is the competence's own, then the given familyId, then the first family.
    // If there are no families it is null, and the save button stays disabled.
    var family by remember(existing) { mutableStateOf(existing?.family_id ?: familyId ?: model.families.firstOrNull()?.id) }
    var skillId by remember(existing) { mutableStateOf(existing?.skill_id) }
    val close = { model.editor = null }
    EditorFrame(if (existing == null) "Nouvelle compétence" else "Modifier la compétence", close) {
        TeddField("Nom", name, { name = it })
        TeddField("Description", description, { description = it }, singleLine = false)
        ChoiceRow("Famille", model.families.map { it.id to it.name }, family) { family = it }
        // The linked skill brings its focus hours to the competence.
        ChoiceRow("Compétence suivie (heures)", model.skills.map { it.id to it.name }, skillId) { skillId = it }
        EditorActions(name.isNotBlank() && family != null, {
            // The elvis branch is never reached because canSave requires a family. It only
            // satisfies the type, since a delegated var cannot be smart-cast.
            model.saveCompetence(existing, family ?: "", name.trim(), description.trim(), skillId)
        }, close)
    }
}

@Composable
internal fun CriterionEditorDialog(existing: Competence_criterion?, competenceId: String, model: PortfolioModel) {
    var label by remember(existing) { mutableStateOf(existing?.label ?: "") }
    var description by remember(existing) { mutableStateOf(existing?.description ?: "") }
    var level by remember(existing) { mutableStateOf(CompetenceLevel.of(existing?.level)) }
    val close = { model.editor = null }
    EditorFrame(if (existing == null) "Nouveau critère" else "Modifier le critère", close) {
        TeddField("Critère", label, { label = it })
        TeddField("Description", description, { description = it }, singleLine = false)
        Text("Niveau", style = TeddType.label, color = TeddTokens.inkMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            CompetenceLevel.entries.forEach { l ->
                TeddButton(l.label, { level = l }, kind = if (l == level) TeddButtonKind.Secondary else TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            }
        }
        // The stored level is the chosen entry's value, not its label.
        EditorActions(label.isNotBlank(), { model.saveCriterion(existing, competenceId, label.trim(), description.trim(), level.value) }, close)
    }
}

/**
 * The piece editor: title, subtitle, story, dates, status, project and step, links, images
 * (stored as they are picked) and the competences it demonstrates.
 */
@Composable
internal fun PieceEditorDialog(existing: Portfolio_piece?, model: PortfolioModel) {
    // A new piece gets its id now, so images can be stored under it before the first save.
    val pieceId = remember(existing) { existing?.id ?: newId("pp") }
    var title by remember(existing) { mutableStateOf(existing?.title ?: "") }
    var subtitle by remember(existing) { mutableStateOf(existing?.subtitle ?: "") }
    var body by remember(existing) { mutableStateOf(existing?.body ?: "") }
    var dateStart by remember(existing) { mutableStateOf(existing?.date_start ?: "") }
    var dateEnd by remember(existing) { mutableStateOf(existing?.date_end ?: "") }
    // The "Brouillon" button is highlighted for any status other than PUBLISHED, so an unknown
    // stored status shows as a draft.
    var status by remember(existing) { mutableStateOf(existing?.status ?: PieceStatus.DRAFT) }
    var projectId by remember(existing) { mutableStateOf(existing?.project_id) }
    var stepId by remember(existing) { mutableStateOf(existing?.step_id) }
    // For a new piece, decodeLinks receives null, and the same holds for decodeImages below.
    var links by remember(existing) { mutableStateOf(PortfolioCodecs.decodeLinks(existing?.links)) }
    // images is kept as a MutableState object rather than a delegated var. This lets it be handed
    // to pickPieceImage, which updates it after the pick finishes.
    val images: MutableState<List<PieceImage>> = remember(existing) { mutableStateOf(PortfolioCodecs.decodeImages(existing?.images)) }
    // The error slot is also handed to pickPieceImage and is shown under the image list.
    val imageError = remember(existing) { mutableStateOf<String?>(null) }
    var refs by remember(existing) {
        // An existing piece seeds its refs from model.linksOf, keeping each link's criterion and
        // note. A new piece starts with none.
        mutableStateOf(existing?.let { p -> model.linksOf(p.id).map { PieceCompetenceRef(it.competence_id, it.criterion_id, it.note) } }.orEmpty())
    }
    val scope = rememberCoroutineScope()
    val close = { model.editor = null }
    EditorFrame(if (existing == null) "Nouvelle pièce" else "Modifier la pièce", close) {
        TeddField("Titre", title, { title = it })
        TeddField("Sous-titre", subtitle, { subtitle = it })
        TeddField("Récit", body, { body = it }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TeddField("Début", dateStart, { dateStart = it }, placeholder = "AAAA-MM-JJ", modifier = Modifier.weight(1f))
            TeddField("Fin", dateEnd, { dateEnd = it }, placeholder = "AAAA-MM-JJ", modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Statut", style = TeddType.label, color = TeddTokens.inkMuted)
            TeddButton("Brouillon", { status = PieceStatus.DRAFT }, kind = if (status != PieceStatus.PUBLISHED) TeddButtonKind.Secondary else TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            TeddButton("Publiée", { status = PieceStatus.PUBLISHED }, kind = if (status == PieceStatus.PUBLISHED) TeddButtonKind.Secondary else TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
        }
        ChoiceRow("Projet", model.projects.map { it.id to it.name }, projectId) { projectId = it }
        ChoiceRow("Étape de parcours", model.steps.map { it.id to "${it.code} · ${it.title}" }, stepId) { stepId = it }

        Text("Liens", style = TeddType.label, color = TeddTokens.inkMuted)
        links.forEachIndexed { i, l ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each edit copies the list and replaces the item at index i, so the state
                // receives a new list and recomposes.
                TeddField("Libellé", l.label, { v -> links = links.toMutableList().also { it[i] = l.copy(label = v) } }, modifier = Modifier.weight(1f))
                TeddField("Adresse", l.url, { v -> links = links.toMutableList().also { it[i] = l.copy(url = v) } }, modifier = Modifier.weight(2f))
                // Removal is by index, so two identical links can be removed separately.
                TeddIconButton({ links = links.filterIndexed { j, _ -> j != i } }, icon = PortfolioEditorsSingletons.removeLinkIcon)
            }
        }
        // The new link starts with an empty URL. Links still blank at save time are dropped.
        TeddButton("Ajouter un lien", { links = links + PieceLink(url = "") }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, leadingIcon = PortfolioEditorsSingletons.addLinkIcon)

        Text("Images", style = TeddType.label, color = TeddTokens.inkMuted)
        images.value.forEachIndexed { i, img ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The preview is drawn at 56dp. It loads file references from the database and
                // fetches other URLs over the network.
                PieceImageView(model.repos.db, img, Modifier.size(56.dp))
                TeddField("Légende", img.caption, { v -> images.value = images.value.toMutableList().also { it[i] = img.copy(caption = v) } }, modifier = Modifier.weight(1f))
                // This only removes the image from the draft list and does not touch its stored
                // attachment.
                TeddIconButton({ images.value = images.value.filterIndexed { j, _ -> j != i } }, icon = PortfolioEditorsSingletons.removeImageIcon)
            }
        }
        imageError.value?.let { Text(it, style = TeddType.caption, color = TeddTokens.danger) }
        // The add button appears only when an image picker is installed.
        if (TeddImagePicker.pick != null) {
            // The pick runs in the dialog's coroutine scope, so it is cancelled if the dialog
            // leaves composition.
            TeddButton("Ajouter une image", { scope.launch { pickPieceImage(scope, model, pieceId, imageError, images) } }, kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, leadingIcon = PortfolioEditorsSingletons.addImageIcon)
        }

        Text("Compétences démontrées", style = TeddType.label, color = TeddTokens.inkMuted)
        model.competences.forEach { c ->
            val on = refs.any { it.competenceId == c.id }
            TeddButton(
                (if (on) "✓ " else "") + c.name,
                { refs = if (on) refs.filter { it.competenceId != c.id } else refs + PieceCompetenceRef(c.id) },
                kind = if (on) TeddButtonKind.Secondary else TeddButtonKind.Ghost,
                size = TeddButtonSize.Sm,
            )
        }
        // Only the title is required. The body is passed untrimmed, unlike the other text fields.
        // newId is set only for a new piece, so the saved row uses the id its images were already
        // stored under.
        EditorActions(title.isNotBlank(), {
            model.savePiece(
                existing, title.trim(), subtitle.trim(), body, links.filter { it.url.isNotBlank() }, images.value,
                dateStart.trim(), dateEnd.trim(), projectId, stepId, status, refs,
                newId = if (existing == null) pieceId else null,
            )
        }, close)
    }
}
