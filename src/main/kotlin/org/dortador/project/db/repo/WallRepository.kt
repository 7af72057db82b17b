/*
 * Stores and reads wall cards through the generated wallCardQueries, running each write on
 * Dispatchers.Default. observeAll re-emits the full selectAll list each time the query is notified
 * of a change. Before storing, writes clean their input: the body loses surrounding whitespace and
 * quote marks, author and source are kept only for quote cards, and tags go through
 * Wall.normalizeTags. Deleting sets deleted_at instead of removing the row, and restore reverses
 * it.
 */
package org.dortador.project.db.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.valriza.db.TeddDatabase
import com.valriza.db.Wall_card
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import org.dortador.project.db.newId
import org.dortador.project.db.nowMillis

class WallRepository(private val db: TeddDatabase) {
    fun observeAll(): Flow<List<Wall_card>> =
        db.wallCardQueries.selectAll().asFlow().mapToList(Dispatchers.Default)

    suspend fun create(
        kind: String,
        body: String,
        author: String? = null,
        source: String? = null,
        tags: String = "",
        pinned: Boolean = false,
        id: String = newId("wc"),
        createdAt: Long = nowMillis(),
    ): String? = withContext(Dispatchers.Default) {
        val cleanBody = body.cleanBody()
        // An empty cleaned body inserts nothing and returns null, e.g. "  «»  " cleans to "".
        if (cleanBody.isEmpty()) return@withContext null
        // Any kind other than exactly "quote" is stored as "idea", and its author and source are
        // stored as null.
        val isQuote = kind == "quote"
        db.wallCardQueries.insert(
            id = id,
            kind = if (isQuote) "quote" else "idea",
            body = cleanBody,
            author = if (isQuote) author.clean() else null,
            source = if (isQuote) source.clean() else null,
            tags = Wall.normalizeTags(tags).ifEmpty { null },
            pinned = if (pinned) 1L else 0L,
            created_at = createdAt,
            updated_at = createdAt,
        )
        // Returns the id that was inserted, whether supplied by the caller or generated by
        // newId("wc").
        id
    }

    suspend fun update(
        id: String,
        kind: String,
        body: String,
        author: String?,
        source: String?,
        tags: String,
    ): Unit = withContext(Dispatchers.Default) {
        val cleanBody = body.cleanBody()
        // An empty cleaned body leaves the row unchanged and gives the caller no signal.
        if (cleanBody.isEmpty()) return@withContext
        val isQuote = kind == "quote"
        db.wallCardQueries.updateContent(
            kind = if (isQuote) "quote" else "idea",
            body = cleanBody,
            author = if (isQuote) author.clean() else null,
            source = if (isQuote) source.clean() else null,
            tags = Wall.normalizeTags(tags).ifEmpty { null },
            updated_at = nowMillis(),
            id = id,
        )
    }

    suspend fun setPinned(id: String, pinned: Boolean): Unit = withContext(Dispatchers.Default) {
        db.wallCardQueries.updatePinned(if (pinned) 1L else 0L, nowMillis(), id)
    }

    suspend fun softDelete(id: String): Unit = withContext(Dispatchers.Default) {
        val now = nowMillis()
        db.wallCardQueries.softDelete(deleted_at = now, updated_at = now, id = id)
    }

    suspend fun restore(id: String): Unit = withContext(Dispatchers.Default) {
        db.wallCardQueries.restore(nowMillis(), id)
    }

    // Strips surrounding whitespace and quotation marks.
    private fun String.cleanBody(): String = trim().trim('«', '»', '"', '“', '”').trim()

    // Strips leading dashes; blank results become null.
    private fun String?.clean(): String? = this?.trim()?.trimStart('—', '-')?.trim()?.takeIf { it.isNotEmpty() }
}
