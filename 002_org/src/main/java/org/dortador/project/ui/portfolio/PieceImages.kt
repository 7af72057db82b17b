package org.dortador.project.ui.portfolio

import com.valriza.db.TeddDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid
import org.dortador.project.db.nowMillis
import org.dortador.project.portfolio.PieceImage
import org.dortador.project.ui.admin.PickedImage

/**
 * Bridges the picked-image → piece wiring. An image is stored as a real
 * [com.valriza.db.Attachment]+[com.valriza.db.FileBlob] row, with the
 * [PieceImage.url] set to a `file:` storage reference. The caption stays blank.
 */
object PieceImages {
    private const val PREFIX = "file:"

    fun isFile(url: String): Boolean = url.startsWith(PREFIX)

    /** The attachment id behind a `file:` reference, or null for a raw URL. */
    fun fileIdOf(url: String): String? {
        val id = url.removePrefix(PREFIX)
        // removePrefix returns a URL without the prefix unchanged, so isFile must also hold; a
        // bare "file:" gives a blank id and yields null.
        return if (isFile(url) && id.isNotBlank()) id else null
    }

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
            // One id keys both the blob and the attachment, so the id from fileIdOf also names the
            // blob to remove.
            val id = Uuid.random().toString()
            val now = nowMillis()
            db.transaction {
                db.fileBlobQueries.put(id, image.bytes, now)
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
            // The reference is "file:" plus the id; the caption starts blank.
            PieceImage(ref(id), "")
        }

    /**
     * Soft-delete attachments for [pieceId] that [images] no longer reference
     * and remove their blobs. Raw external URLs in [images] have no attachment
     * and are skipped.
     */
    suspend fun pruneOrphans(db: TeddDatabase, pieceId: String, images: List<PieceImage>) =
        withContext(Dispatchers.Default) {
            // A set for quick membership checks; a repeated reference counts once.
            val cited = images.mapNotNullTo(linkedSetOf()) { fileIdOf(it.url) }
            val now = nowMillis()
            db.attachmentQueries.selectByOwner("portfolio_piece", pieceId)
                .executeAsList()
                .filter { it.id !in cited }
                .forEach {
                    // Each orphan gets its own transaction so its soft-delete and blob removal
                    // land together; a failure stops the loop with earlier orphans already
                    // removed.
                    db.transaction {
                        db.attachmentQueries.softDelete(now, now, it.id)
                        db.fileBlobQueries.remove(it.id)
                    }
                }
        }
}
