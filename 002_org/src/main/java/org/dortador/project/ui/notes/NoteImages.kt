package org.dortador.project.ui.notes

import com.valriza.db.Note
import com.valriza.db.TeddDatabase
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dortador.project.db.nowMillis
import org.dortador.project.ui.admin.PickedImage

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
