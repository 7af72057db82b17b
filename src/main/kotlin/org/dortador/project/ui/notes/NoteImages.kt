package org.dortador.project.ui.notes

import com.valriza.db.Note
import com.valriza.db.TeddDatabase
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.admin.PickedImage
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.dortador.project.sync.TeddFiles
import org.dortador.project.ui.TeddButtonKind
import org.dortador.project.ui.TeddButton
import org.dortador.project.ui.TeddButtonSize
import org.dortador.project.ui.TeddSpace
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType
import org.dortador.project.ui.admin.TeddImagePicker

object NoteImages {

    // The file name a stored image gets, from the content type the picker declared.
    private fun fileName(type: String): String = "image." + when (type) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        // jpeg, and anything else
        else -> "jpg"
    }

    // Stores the bytes and records this note as their owner, both in one transaction.
    // Returns the new attachment's id.
    suspend fun store(db: TeddDatabase, note: Note, image: PickedImage): String =
        withContext(Dispatchers.Default) {
            // The same id keys both the blob and the attachment row, which is how remove later
            // drops both.
            val id = Uuid.random().toString()
            val now = nowMillis()
            // One transaction, so bytes are never stored without an attachment row pointing at
            // them, nor the reverse.
            db.transaction {
                db.fileBlobQueries.put(id, image.bytes, now)
                db.attachmentQueries.insert(
                    id,
                    "note",
                    note.id,
                    fileName(image.contentType),
                    image.contentType,
                    image.bytes.size.toLong(),
                    null,
                    null,
                    null,
                    null,
                    "pending",
                    0L,
                    now,
                    now,
                )
            }
            id
        }

    // Soft-deletes the attachment and drops its bytes, only if it belongs to [noteId].
    suspend fun remove(db: TeddDatabase, noteId: String, id: String) {
        withContext(Dispatchers.Default) {
            // An unknown id is a no-op.
            val a = db.attachmentQueries.selectById(id).executeAsOneOrNull() ?: return@withContext
            // An id belonging to another note is ignored, leaving that note's image intact.
            if (a.owner_id != noteId) return@withContext
            val now = nowMillis()
            db.transaction {
                db.attachmentQueries.softDelete(now, now, id)
                db.fileBlobQueries.remove(id)
            }
        }
    }

    // Drops every attachment this note owns that its body no longer cites.
    suspend fun pruneOrphans(db: TeddDatabase, note: Note) {
        withContext(Dispatchers.Default) {
            // Only lines that fileIdOf recognises count as citations, so a body citing nothing
            // prunes every image this note owns.
            val cited = note.body.split('\n').mapNotNull { MarkdownEdits.fileIdOf(it) }.toSet()
            db.attachmentQueries.selectByOwner("note", note.id)
                .executeAsList()
                .filter { it.id !in cited }
                .forEach { remove(db, note.id, it.id) }
        }
    }
}

/*
 * Images jointes à une note : choix, stockage, affichage en ligne et en
 * plein écran.
 */

private const val MAX_IMAGE_BYTES = 6 * 1024 * 1024

/**
 * Ouvre le sélecteur d'images, stocke l'image choisie pour la note et insère
 * une référence au fichier dans le corps, à la position du curseur.
 * Retourne un message d'erreur, ou null.
 */
suspend fun pickImageInto(db: TeddDatabase, note: Note, body: TextFieldState): String? {
    val picker = TeddImagePicker.pick ?: return "Pas de sélecteur d'images sur cet appareil."
    val picked = runCatching { picker() }.getOrNull() ?: return null   // annulé ou en échec : pas d'erreur
    // Checked before storing, so an oversized image is never written. The limit is 6 × 1024 × 1024
    // = 6,291,456 bytes, and an image of exactly that size is accepted.
    if (picked.bytes.size > MAX_IMAGE_BYTES) return "Cette image est trop lourde (6 Mo au plus)."
    // The image is stored before the body changes, so the body never refers to an id that was not
    // stored.
    val id = NoteImages.store(db, note, picked)
    // The reference block goes in at the selection start.
    body.format { text, start, end ->
        MarkdownEdits.block(text, start, MarkdownEdits.fileRef(id))
    }
    return null
}

/** Charge les octets d'une image depuis la base, décodés prêts à afficher. */
@Composable
private fun rememberImage(db: TeddDatabase, id: String): Pair<Boolean, ImageBitmap?> {
    // Le chargement (requête base + décodage) se fait hors du fil UI.
    var loading by remember(id) { mutableStateOf(true) }
    var image by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    // The effect is keyed on id, as are both states above. A new id resets to loading with no
    // image and starts a fresh load.
    LaunchedEffect(id) {
        image = withContext(Dispatchers.Default) {
            // Missing bytes and a failed decode both end as null, which is shown as "unavailable".
            TeddFiles.bytes(db, id)?.let { bytes ->
                runCatching { bytes.decodeToImageBitmap() }.getOrNull()
            }
        }
        // `image` à null une fois le chargement fini = image indisponible.
        loading = false
    }
    // Loading is true only until the first load attempt ends.
    return loading to image
}

/** Affiche une image de la note en pleine largeur ; [onOpen] la rend cliquable. */
@Composable
fun NoteImage(db: TeddDatabase, id: String, onOpen: (() -> Unit)? = null) {
    val (loading, image) = rememberImage(db, id)
    val shape = RoundedCornerShape(TeddTokens.RMd)
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .clip(shape)
                .let { if (onOpen != null) it.clickable(onClick = onOpen) else it },
        )
    } else {
        // Emplacement : chargement en cours, ou image indisponible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .background(TeddTokens.surfaceSunken, shape)
                .border(1.dp, TeddTokens.line, shape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (loading) "Chargement de l'image…" else "Image indisponible ici pour l'instant",
                style = TeddType.caption,
                color = TeddTokens.inkMuted,
            )
        }
    }
}

/**
 * Ouvre l'image de la note en plein écran dans un [Dialog] : fond noir,
 * barre avec « Fermer » et « Retirer de la note », et un tap sur l'image
 * ferme la vue.
 */
@Composable
fun NoteImageViewer(db: TeddDatabase, id: String, onRemove: () -> Unit, onClose: () -> Unit) {
    // The loading flag is ignored here. While the image is loading or unavailable, the viewer
    // shows only the black area and the bar.
    val (_, image) = rememberImage(db, id)
    Dialog(
        onDismissRequest = onClose,
        // Plein écran : pas de largeur par défaut de la plateforme.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(TeddSpace.S3),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TeddSpace.S2),
            ) {
                TeddButton("Fermer", onClick = onClose, size = TeddButtonSize.Sm, iconName = "x", kind = TeddButtonKind.Secondary)
                // The spacer pushes the remove button to the far end, away from the close button.
                Spacer(Modifier.weight(1f))
                TeddButton("Retirer de la note", onClick = onRemove, size = TeddButtonSize.Sm, iconName = "trash", kind = TeddButtonKind.Secondary)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
