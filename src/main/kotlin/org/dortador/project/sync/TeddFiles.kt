package org.dortador.project.sync

import com.valriza.db.TeddDatabase
import org.dortador.project.db.nowMillis

/**
 * File-blob service that fetches attachment bytes on demand.
 *
 * Lookup order: the in-memory cache, then the local DB, then [transfer].
 * A downloaded blob is written to the local DB when [keepDownloads] is set;
 * otherwise it is held only in the in-memory cache, bounded to 40 MiB.
 */
object TeddFiles {
    var transfer: FileTransfer? = null

    /**
     * When true, downloaded bytes are stored in the local DB; when false,
     * they are kept only in the bounded in-memory cache.
     */
    var keepDownloads: Boolean = true

    /** Insertion-ordered map so eviction drops oldest first. */
    private val memory = LinkedHashMap<String, ByteArray>()
    private var memoryBytes: Long = 0L
    /**
     * 40 × 1024 × 1024 = 41,943,040 bytes.
     */
    private const val MEMORY_LIMIT = 40L * 1024 * 1024

    /** Fetch the bytes of [id], hitting memory and the local DB first, then the transfer. */
    suspend fun bytes(db: TeddDatabase, id: String): ByteArray? {
        memory[id]?.let { return it }
        // A DB hit is not copied into memory.
        db.fileBlobQueries.selectById(id).executeAsOneOrNull()?.let { return it }
        // A missing transfer or a failed download returns null and caches nothing.
        val downloaded = runCatching { transfer?.download(id) }.getOrNull() ?: return null
        if (keepDownloads) db.fileBlobQueries.put(id, downloaded, nowMillis())
        else remember(id, downloaded)
        return downloaded
    }

    private fun remember(id: String, bytes: ByteArray) {
        memory[id] = bytes
        memoryBytes += bytes.size
        val it = memory.entries.iterator()
        // Eviction walks oldest-first and skips the new entry, so one blob larger than the limit
        // stays cached and the total can remain above it.
        while (memoryBytes > MEMORY_LIMIT && it.hasNext()) {
            val e = it.next()
            if (e.key == id) continue  // never evict what we just added
            memoryBytes -= e.value.size
            it.remove()
        }
    }
}
