/*
 * Shows every server image as a thumbnail, both in the admin gallery grid and in a modal picker
 * opened from the editor. Each thumbnail is a Thumb, which fetches the bytes through
 * AdminModel.galleryBytes off the UI thread, decodes them and shows a placeholder while loading or
 * when loading fails. GalleryGrid reads model.files and offers refresh, upload, copying a
 * `file:{id}` reference and deleting images dropped here. GalleryPickerDialog is visible only
 * while model.galleryPicker holds a callback: a click hands `file:{id}` to that callback and
 * clears it, which closes the modal.
 */
package org.dortador.project.ui.admin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.server.ServerSiteFile
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddCard
import org.dortador.project.ui.TeddEmptyState
import org.dortador.project.ui.TeddIcon
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTag
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.TeddVisibility
import org.dortador.project.ui.TeddVisibilityBadge
import org.dortador.project.ui.projects.MenuAction
import org.dortador.project.ui.projects.ProjectMoreMenu
import org.dortador.project.ui.teddClickable
import org.dortador.project.ui.teddSurface
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * runCatching covers both the fetch and the decode, so a missing file (null bytes) and a decode
 * error both end as null, which Thumb reports as "Pas d'aperçu".
 */
private suspend fun loadThumb(model: AdminModel, file: ServerSiteFile) = runCatching { model.galleryBytes(file)?.decodeToImageBitmap() }.getOrNull()

/** Vignette d'une image de la galerie, avec un repli « Pas d'aperçu »
 *  quand l'image ne se charge pas. */
@Composable
private fun Thumb(model: AdminModel, f: ServerSiteFile, modifier: Modifier) {
    // The state is keyed on f.id, so a slot that gets a different file starts again from an empty
    // image instead of showing the previous bitmap.
    var image by remember(f.id) { mutableStateOf<ImageBitmap?>(null) }
    // Stays false while the load is running, so the placeholder can tell "still loading" apart
    // from "load finished without an image".
    var failed by remember(f.id) { mutableStateOf(false) }
    // Keyed on f.id: a new id cancels the running load and starts another, and an unchanged id
    // does not reload on recomposition.
    LaunchedEffect(f.id) {
        // Chargement hors du thread UI.
        image = withContext(Dispatchers.Default) { loadThumb(model, f) }
        // Set only after the load returns, so the placeholder switches from "…" to "Pas d'aperçu"
        // only once the load has really failed.
        failed = image == null
    }
    // A local copy of the delegated state, which lets the null check below narrow it to a non-null
    // ImageBitmap.
    val img = image
    Box(modifier.background(TeddTokens.surfaceSunken), contentAlignment = Alignment.Center) {
        if (img != null) {
            // Cropping to a fixed 4:3 box gives every card the same thumbnail height whatever the
            // source proportions.
            Image(bitmap = img, contentDescription = f.file_name, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f))
        } else {
            Column(Modifier.padding(TeddSpace.S3), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(TeddSpace.S1)) {
                TeddIcon("image", size = 20.dp, tint = TeddTokens.inkSubtle)
                // Shows "…" while failed is false (still loading) and "Pas d'aperçu" once the load
                // ended with no bitmap.
                Text(if (failed) "Pas d'aperçu" else "…",
                    style = TeddType.caption, color = TeddTokens.inkSubtle)
            }
        }
    }
}

/** D'où vient cette image, en clair. */
private fun originOf(f: ServerSiteFile): String = when (f.owner_kind) {
    "site" -> "déposée ici"
    "portfolio_piece" -> "jointe à une pièce"
    "note" -> "jointe à une note"
    else -> f.owner_kind
}

/** La galerie : toutes les images du serveur avec leur origine. On y dépose
 *  une image, on copie sa référence, ou on retire une image déposée ici. */
@Composable
fun GalleryGrid(model: AdminModel, compact: Boolean) {
    // A null list (files not loaded yet) is treated as an empty gallery, so the empty state shows
    // until refreshFiles fills it.
    val files = model.files ?: emptyList()
    val clipboard = LocalClipboardManager.current
    Column(verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("GALERIE · ${files.size}", style = TeddType.overline, color = TeddTokens.inkMuted,
                modifier = Modifier.weight(1f))
            TeddButton(label = "Rafraîchir", onClick = { model.refreshFiles() },
                kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm, icon = "refresh")
        }
        Text(
            "Toutes tes images sur le serveur. Une image de la galerie se choisit depuis l'éditeur : " +
                "couverture, image d'une pièce, image dans un texte. Le site sert celles qu'un contenu en ligne cite.",
            style = TeddType.caption, color = TeddTokens.inkMuted
        )
        // A null TeddImagePicker.pick means this platform cannot choose a file, so the body text
        // changes and the upload button is dropped. The same three checks keep the button and its
        // action in step.
        if (files.isEmpty()) {
            TeddEmptyState(
                "La galerie est vide",
                body = if (TeddImagePicker.pick != null)
                    "« Ajouter une image » dépose un fichier de cet appareil. " +
                        "Les images jointes à tes pièces arrivent aussi ici à la synchronisation."
                else "Cet appareil ne sait pas choisir une image : passe par l'ordinateur, Android ou le navigateur.",
                icon = "image",
                cta = if (TeddImagePicker.pick != null) "Ajouter une image" else null,
                onCta = if (TeddImagePicker.pick != null) ({ model.addToGallery() }) else null
            )
            // Leaves the Column lambda early, so the grid below is never composed for an empty
            // list.
            return@Column
        }
        // Grille souple : deux vignettes par ligne en compact, quatre sinon.
        FlowRow(
            maxItemsInEachRow = if (compact) 2 else 4,
            horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
            verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)
        ) {
            // Inside the FlowRow, weight(1f) splits each row's width evenly among its cards, so a
            // last row with fewer cards than the maximum stretches them wider.
            files.forEach { f ->
                TeddCard(modifier = Modifier.weight(1f), shape = RoundedCornerShape(TeddTokens.rMd),
                    padding = PaddingValues(0.dp)) {
                    Column {
                        Thumb(model, f, Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(topStart = TeddTokens.rMd, topEnd = TeddTokens.rMd)))
                        Column(Modifier.padding(horizontal = TeddSpace.S3, vertical = TeddSpace.S2),
                            verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1)) {
                                Text(f.file_name, style = TeddType.label, color = TeddTokens.ink,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f))
                                // Copying the reference is always offered. Deletion is offered
                                // only for owner_kind "site", so images attached to a piece or a
                                // note cannot be removed from here.
                                val actions = buildList {
                                    add(MenuAction("Copier la référence", "copy", {
                                        // Same `file:{id}` form that GalleryPickerDialog passes to
                                        // its caller, so a pasted reference and a picked one
                                        // match.
                                        clipboard.setText(AnnotatedString("file:${f.id}"))
                                        model.snackbar.show("Référence copiée : colle-la comme adresse d'image")
                                    }))
                                    if (f.owner_kind == "site") {
                                        add(MenuAction("Supprimer", "trash", {
                                            model.deleteFromGallery(f)
                                        }, true))
                                    }
                                }
                                ProjectMoreMenu(actions, triggerSize = 28.dp)
                            }
                            // One-line summary of the form "size · origin · day"; originOf falls
                            // back to the raw owner_kind for kinds it does not know.
                            Text(
                                listOf(
                                    formatBytes(f.size_bytes),
                                    originOf(f),
                                    formatDay(f.created_at_ms)
                                ).joinToString(" · "),
                                style = TeddType.monoSm.copy(fontSize = 11.sp), color = TeddTokens.inkMuted,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S1)) {
                                // Only one badge is shown, in this order of priority: an online
                                // image is "Sur le site", an offline one with an owner title is
                                // "Citée", and any other is "Libre".
                                if (f.online) TeddVisibilityBadge(TeddVisibility.Public, label = "Sur le site")
                                else if (f.owner_title != null) TeddTag("Citée")
                                else TeddTag("Libre")
                                // The owner title is shown next to the badge when present, even
                                // for online images.
                                f.owner_title?.let {
                                    Text(it, style = TeddType.caption, color = TeddTokens.inkMuted,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Choix d'une image dans la galerie : cliquer une vignette passe son adresse
 *  `file:{id}` à l'appelant et ferme la modale. « Ajouter une image » dépose
 *  un nouveau fichier dans la galerie. */
@Composable
fun GalleryPickerDialog(model: AdminModel) {
    // The dialog composes nothing unless galleryPicker holds a callback, so setting it opens the
    // modal and setting it back to null closes it.
    val onPick = model.galleryPicker ?: return
    val files = model.files ?: emptyList()
    // Turning off the platform default width lets widthIn(max = 760.dp) below decide the width
    // instead.
    Dialog(
        onDismissRequest = { model.galleryPicker = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The order of the modifiers matters: the padding comes before teddSurface, so it acts as
        // an outer margin around the rounded surface, not as padding inside it.
        Column(
            Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(TeddSpace.S4)
                .heightIn(max = 720.dp)
                .teddSurface(RoundedCornerShape(TeddTokens.rLg), 2.dp)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = TeddSpace.S5, top = TeddSpace.S4,
                    end = TeddSpace.S3, bottom = TeddSpace.S3),
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Choisir dans la galerie", style = TeddType.title1, color = TeddTokens.ink,
                    modifier = Modifier.weight(1f))
                // Shown only when the platform has a picker, and disabled while model.busy so that
                // two uploads cannot start at once.
                if (TeddImagePicker.pick != null) {
                    TeddButton(label = "Ajouter une image", icon = "plus", size = TeddButtonSize.Sm,
                        enabled = !model.busy, onClick = { model.addToGallery() })
                }
                TeddButton(label = "Fermer", onClick = { model.galleryPicker = null },
                    kind = TeddButtonKind.Ghost, size = TeddButtonSize.Sm)
            }
            // Only this area scrolls, so the title and its buttons stay in view over a long
            // gallery.
            Box(
                Modifier.fillMaxWidth().padding(horizontal = TeddSpace.S5).padding(bottom = TeddSpace.S5)
                    .verticalScroll(rememberScrollState())
            ) {
                // return@Box skips the grid. This empty state has no action, because the header
                // already holds the upload button.
                if (files.isEmpty()) {
                    TeddEmptyState(
                        "La galerie est vide",
                        body = "Ajoute une image, ou envoie-en depuis une pièce de l'appli.",
                        icon = "image"
                    )
                    return@Box
                }
                FlowRow(
                    maxItemsInEachRow = 4,
                    horizontalArrangement = Arrangement.spacedBy(TeddSpace.S3),
                    verticalArrangement = Arrangement.spacedBy(TeddSpace.S3)
                ) {
                    // Fixed 160.dp columns, unlike the weighted cards of GalleryGrid, so the tiles
                    // keep the same size in every row of the modal.
                    files.forEach { f ->
                        Column(
                            Modifier.width(160.dp)
                                .teddClickable({ onPick("file:${f.id}"); model.galleryPicker = null },
                                    RoundedCornerShape(TeddTokens.rMd)),
                            verticalArrangement = Arrangement.spacedBy(TeddSpace.S1)
                        ) {
                            Thumb(model, f, Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(TeddTokens.rMd)))
                            Text(f.file_name, style = TeddType.caption, color = TeddTokens.ink,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(horizontal = 4.dp))
                        }
                    }
                }
            }
        }
    }
}
