/*
 * Stores a picked image for a portfolio piece as a file blob plus an attachment row that share one
 * random id. The piece then points to that image through a prefixed reference string. On the way
 * back, fileIdOf tells these references apart from raw URLs. pruneOrphans removes stored images
 * that a piece no longer lists. PieceImageView shows either kind: it reads stored bytes through
 * TeddFiles and fetches raw URLs through Coil.
 */
package org.dortador.project.ui.portfolio

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid
import org.dortador.project.db.nowMillis
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.ui.admin.PickedImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.dortador.project.sync.TeddFiles
import org.dortador.project.ui.TeddTokens
import org.dortador.project.ui.TeddType

/**
 * Bridges the picked-image → piece wiring. An image is stored as a real
 * [com.valriza.db.Attachment]+[com.valriza.db.FileBlob] row, with the
 * [PieceImage.url] set to a `file:` storage reference. The caption stays blank.
 */
object PieceImages {
    /**
     * Marks a stored-file reference; any string without it is treated as a raw URL.
     */
    private const val PREFIX = "file:"

    fun isFile(url: String): Boolean = url.startsWith(PREFIX)

    /** The attachment id behind a `file:` reference, or null for a raw URL. */
    fun fileIdOf(url: String): String? {
        // removePrefix leaves a raw URL unchanged, so the isFile check is what rejects it.
        // "file:abc" gives "abc", while "file:" alone gives null because the id is blank.
        val id = url.removePrefix(PREFIX)
        return if (isFile(url) && id.isNotBlank()) id else null
    }

    /**
     * Inverse of fileIdOf: ref("abc") is "file:abc", and fileIdOf turns that back into "abc".
     */
    fun ref(id: String): String = PREFIX + id

    /** Minimal filename from the MIME type. */
    internal fun fileName(type: String): String =
        "image." + when (type) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }

    /** Persist the picked bytes + an attachment link row scoped to [pieceId]. */
    suspend fun store(db: TeddDatabase, pieceId: String, image: PickedImage): PieceImage =
        withContext(Dispatchers.Default) {
            // One id names both the blob and the attachment row, which lets pruneOrphans remove
            // each blob by its attachment's id.
            val id = Uuid.random().toString()
            val now = nowMillis()
            // Both writes share one transaction, so a failed insert leaves neither a blob without
            // an attachment nor an attachment without a blob.
            db.transaction {
                db.fileBlobQueries.put(id, image.bytes, now)
                // The owner type and piece id given here are what selectByOwner matches on in
                // pruneOrphans.
                db.attachmentQueries.insert(
                    id,
                    "portfolio_piece",
                    pieceId,
                    fileName(image.contentType),
                    image.contentType,
                    image.bytes.size.toLong(),
                    null,
                    null, null, null,
                    "pending",
                    0L,
                    now,
                    now,
                )
            }
            // The caption is left empty, so the views pass a null content description for new
            // images.
            PieceImage(ref(id), "")
        }

    /**
     * Soft-delete attachments for [pieceId] that [images] no longer reference
     * and remove their blobs. Raw external URLs in [images] have no attachment
     * and are skipped.
     */
    suspend fun pruneOrphans(db: TeddDatabase, pieceId: String, images: List<PieceImage>) =
        withContext(Dispatchers.Default) {
            // Ids of the stored files that the piece still lists; raw URLs map to null and drop
            // out.
            val cited = images.mapNotNullTo(linkedSetOf()) { fileIdOf(it.url) }
            val now = nowMillis()
            // Every attachment of this piece that is not cited is removed, so an empty images list
            // removes all of them.
            db.attachmentQueries.selectByOwner("portfolio_piece", pieceId)
                .executeAsList()
                .filter { it.id !in cited }
                .forEach {
                    // Each orphan gets its own transaction: a failure keeps earlier removals and
                    // leaves that orphan's two rows consistent.
                    db.transaction {
                        db.attachmentQueries.softDelete(now, now, it.id)
                        db.fileBlobQueries.remove(it.id)
                    }
                }
        }
}


/** Affiche une image d'une pièce : depuis les fichiers de TeddFiles ou depuis son URL. */
@Composable
fun PieceImageView(db: TeddDatabase, image: PieceImage, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(TeddTokens.rMd)
    val frame = modifier.background(TeddTokens.surfaceSunken, shape)
    val fileId = PieceImages.fileIdOf(image.url)

    // Raw URLs go straight to Coil's AsyncImage; only file references take the stored-bytes path
    // below.
    if (fileId == null) {
        AsyncImage(
            model = image.url,
            contentDescription = image.caption.ifBlank { null },
            modifier = frame,
            contentScale = ContentScale.Crop,
        )
        return
    }

    // Both states are keyed on fileId, so a different image restarts at loading with no bitmap
    // instead of showing the previous one.
    var loading by remember(fileId) { mutableStateOf(true) }
    var bitmap by remember(fileId) { mutableStateOf<ImageBitmap?>(null) }
    // Runs once per fileId and decodes off the main thread; a missing blob and undecodable bytes
    // both leave bitmap null.
    LaunchedEffect(fileId) {
        bitmap = withContext(Dispatchers.Default) {
            TeddFiles.bytes(db, fileId)?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
        }
        // Set once the attempt ends, whatever its result, so a null bitmap from then on means
        // unavailable rather than still loading.
        loading = false
    }
    // A local copy lets the delegated state be smart-cast to non-null.
    val b = bitmap
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = image.caption.ifBlank { null },
            modifier = frame,
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder keeps the same frame and adds a border; its text tells loading apart
        // from failure.
        Box(frame.border(1.dp, TeddTokens.line, shape), contentAlignment = Alignment.Center) {
            Text(
                if (loading) "Chargement…" else "Image indisponible hors ligne",
                style = TeddType.caption,
                color = TeddTokens.inkSubtle,
            )
        }
    }
}
